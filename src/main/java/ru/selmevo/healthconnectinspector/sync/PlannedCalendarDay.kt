/*
 * Immutable per-date calendar summary of planned workouts, their types and optional weather.
 */
package ru.selmevo.healthconnectinspector.sync

/**
 * The three trailing counts default to null, which keeps a missing count distinct from zero.
 */
data class PlannedCalendarDay(
    val date: String,
    val workoutCount: Int,
    val workoutTypes: List<String>,
    val weather: CalendarWeather?,
    val completedPlanCount: Int? = null,
    val reviewRemainingCount: Int? = null,
    val reviewCompletedCount: Int? = null,
)
