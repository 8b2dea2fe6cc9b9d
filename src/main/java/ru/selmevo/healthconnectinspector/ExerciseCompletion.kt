package ru.selmevo.healthconnectinspector

/**
 * A ticked plan exercise: how many minutes it took and the felt effort, 1..10.
 */
data class ExerciseCompletion(
    val minutes: Int,
    val effort: Int,
)
