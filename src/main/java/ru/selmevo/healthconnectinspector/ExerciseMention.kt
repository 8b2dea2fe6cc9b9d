package ru.selmevo.healthconnectinspector

/**
 * An exercise named in free text: [start] inclusive, [end] exclusive, both offsets into that text.
 */
data class ExerciseMention(
    val start: Int,
    val end: Int,
    val exercise: ExerciseGuideEntry,
)
