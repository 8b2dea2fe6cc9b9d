/*
 * Pairs a start–end span with its minimum and maximum pace values.
 */
package ru.selmevo.healthconnectinspector

internal data class PaceTargetBand(
    val startSeconds: Double,
    val endSeconds: Double,
    val minPaceSeconds: Double,
    val maxPaceSeconds: Double,
)
