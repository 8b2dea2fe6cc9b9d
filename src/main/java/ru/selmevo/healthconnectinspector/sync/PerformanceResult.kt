/*
 * Immutable value holding one effort's time, pace, distance, optional heart rate and timestamp.
 */
package ru.selmevo.healthconnectinspector.sync

/**
 * The last three fields default to null or false, so callers may omit them.
 */
data class PerformanceResult(
    val timeSeconds: Int,
    val paceSecondsPerKm: Int,
    val actualDistanceKm: Double,
    val averageHeartRate: Int?,
    val performedAt: String,
    val method: String? = null,
    val isEstimated: Boolean = false,
    val exerciseId: Long? = null,
)
