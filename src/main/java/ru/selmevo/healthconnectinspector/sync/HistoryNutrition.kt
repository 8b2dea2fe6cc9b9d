/*
 * Holds macronutrient amounts with an entry count, where amounts may be null, the Complete flags
 * default to true and the targets to null.
 */
package ru.selmevo.healthconnectinspector.sync

data class HistoryNutrition(
    val entryCount: Int,
    val proteinG: Double?,
    val fatG: Double?,
    val carbsG: Double?,
    val proteinComplete: Boolean = true,
    val fatComplete: Boolean = true,
    val carbsComplete: Boolean = true,
    val targetProteinG: Double? = null,
    val targetFatG: Double? = null,
    val targetCarbsG: Double? = null,
)
