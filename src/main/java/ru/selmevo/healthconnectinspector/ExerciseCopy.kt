package ru.selmevo.healthconnectinspector

/**
 * One language's text of a technique page: what to do step by step, what to avoid and an easier
 * variant. A blank avoid or easier hides its box.
 */
data class ExerciseCopy(
    val title: String,
    val steps: List<String>,
    val avoid: String,
    val easier: String,
)
