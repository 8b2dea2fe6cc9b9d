/*
 * Immutable value for one exercise step; the prescription defaults to null.
 */
package ru.selmevo.healthconnectinspector

data class PlanExerciseStep(
    val id: String,
    val instruction: String,
    val guide: ExerciseGuideEntry?,
    val prescription: ExercisePrescription? = null,
)
