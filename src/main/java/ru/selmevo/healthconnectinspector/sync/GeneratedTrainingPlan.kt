/*
 * Holds a generated plan's summary, workout count, optional end date and id.
 */
package ru.selmevo.healthconnectinspector.sync

data class GeneratedTrainingPlan(
    val summary: String,
    val workoutCount: Int,
    val endDate: String? = null,
    val planId: Long? = null
)
