/*
 * Holds one calendar date and the workouts planned for that date.
 */
package ru.selmevo.healthconnectinspector.sync

data class TrainingPlanDay(
    val date: String,
    val workouts: List<PlannedWorkout>,
)
