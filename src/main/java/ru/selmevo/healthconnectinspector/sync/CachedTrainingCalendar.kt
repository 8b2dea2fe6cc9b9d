/*
 * Bundles workout counts and type lists, keyed by string, with planned calendar days.
 */
package ru.selmevo.healthconnectinspector.sync

data class CachedTrainingCalendar(
    val completedWorkouts: Map<String, Int>,
    val completedWorkoutTypes: Map<String, List<String>>,
    val plannedDays: List<PlannedCalendarDay>
)
