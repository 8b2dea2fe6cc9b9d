/*
 * Returns expense / (intake + expense), or null for missing, non-finite or negative inputs; 300
 * and 100 give 0.25.
 */
package ru.selmevo.healthconnectinspector

object FoodBalanceRatio {
    fun expenseShare(intake: Double?, expense: Double?): Double? {
        if (intake == null || expense == null) return null
        if (!intake.isFinite() || !expense.isFinite()) return null
        if (intake < 0.0 || expense < 0.0) return null
        val total = intake + expense
        return if (total > 0.0) {
            expense / total
        } else {
            // Both zero: even split.
            0.5
        }
    }
}
