/*
 * Value holder for a training plan; only summary must be passed, though it may be null, and every
 * other field has a default.
 */
package ru.selmevo.healthconnectinspector.sync

data class ActiveTrainingPlan(
    val summary: String?,
    val endDate: String? = null,
    val workoutCount: Int? = null,
    val goal: String? = null,
    val plans: List<TrainingPlanChoice> = emptyList(),
    val startingFitness: String? = null
)
