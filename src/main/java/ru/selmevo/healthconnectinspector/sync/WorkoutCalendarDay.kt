package ru.selmevo.healthconnectinspector.sync

/**
 * A calendar date with the number of synced workouts on it.
 */
data class WorkoutCalendarDay(
    val date: String,
    val exerciseCount: Int,
    val workoutTypes: List<String> = emptyList(),
)
