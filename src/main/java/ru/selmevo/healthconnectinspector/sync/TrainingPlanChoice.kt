/*
 * Holds one selectable training plan, with its dates kept as nullable strings rather than parsed
 * time types.
 */
package ru.selmevo.healthconnectinspector.sync

data class TrainingPlanChoice(
    val id: Long,
    val title: String,
    val family: String,
    val summary: String?,
    val goal: String?,
    val startDate: String?,
    val endDate: String?,
    val workoutCount: Int,
    val mode: String?,
    val startingFitness: String? = null
)
