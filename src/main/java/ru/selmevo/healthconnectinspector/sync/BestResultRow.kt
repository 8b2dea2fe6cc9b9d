/*
 * Holds, for one distance, the best result in the period and the all-time best, each optional.
 */
package ru.selmevo.healthconnectinspector.sync

data class BestResultRow(
    val distanceKm: Double,
    val period: PerformanceResult?,
    val absolute: PerformanceResult?
)
