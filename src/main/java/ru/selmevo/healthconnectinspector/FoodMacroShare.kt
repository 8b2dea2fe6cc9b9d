package ru.selmevo.healthconnectinspector

/**
 * Share of a daily target, or null when either value is missing, not finite or out of range.
 */
object FoodMacroShare {
    fun fraction(amount: Double?, dailyTarget: Double?): Double? {
        if (amount == null || !amount.isFinite() || amount < 0.0) return null
        if (dailyTarget == null || !dailyTarget.isFinite() || dailyTarget <= 0.0) return null
        // A tiny target can still overflow to infinity, for example 1e308 / 1e-10, hence the final
        // check.
        return (amount / dailyTarget).takeIf(Double::isFinite)
    }
}
