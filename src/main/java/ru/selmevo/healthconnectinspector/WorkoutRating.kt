/*
 * Holds up to four 0–10 workout scores, rejects out-of-range values when built, and flags when any
 * crosses its threshold.
 */
package ru.selmevo.healthconnectinspector

internal data class WorkoutRating(
    val effort: Int,
    val discomfort: Int,
    val fatigue: Int,
    val execution: Int? = null,
) {
    init {
        require(listOfNotNull(effort, discomfort, fatigue, execution).all { it in 0..10 })
    }

    val suggestsAdjustment: Boolean
        get() = effort >= 8 || discomfort >= 4 || fatigue >= 8 || (execution ?: 10) <= 4
}
