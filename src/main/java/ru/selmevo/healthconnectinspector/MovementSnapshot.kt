/*
 * Holds a step count and a distance with their sources; ready is true only when both are finite,
 * non-negative and share one non-blank source.
 */
package ru.selmevo.healthconnectinspector

internal data class MovementSnapshot(
    val steps: Long?,
    val meters: Double?,
    val stepSource: String?,
    val distanceSource: String?
) {
    val ready: Boolean
        get() = steps != null &&
            steps >= 0L &&
            meters != null &&
            meters.isFinite() &&
            meters >= 0.0 &&
            !stepSource.isNullOrBlank() &&
            stepSource == distanceSource
}
