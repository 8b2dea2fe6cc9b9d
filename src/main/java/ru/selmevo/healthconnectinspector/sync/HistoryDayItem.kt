/*
 * Holds one day's metrics as an immutable value, and as a data class it gets equality, copy and
 * toString from these fields.
 */
package ru.selmevo.healthconnectinspector.sync

/**
 * nutrition, weightKg and calorieBalanceEstimated have defaults, so callers may leave them out.
 */
data class HistoryDayItem(
    val date: String,
    val steps: Int,
    val distanceM: Double,
    val sleepMinutes: Double?,
    val restingHr: Double?,
    val exerciseCount: Int,
    val exerciseDurationSeconds: Double,
    val exerciseCaloriesKcal: Double,
    val calorieBalanceKcal: Double?,
    val manualEventCount: Int,
    val overallLoad: Int?,
    val recoveryScore: Int?,
    val summaryText: String?,
    val nutrition: HistoryNutrition? = null,
    val weightKg: Double? = null,
    val calorieBalanceEstimated: Boolean = false,
)
