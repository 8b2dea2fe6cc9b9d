package ru.selmevo.healthconnectinspector.sync

import java.time.Instant

/**
 * One sync batch body with the counts that go into SyncResult. weightCount counts every weight
 * read, including those left out of the body.
 */
internal data class BuiltPayload(
    val body: String,
    val exerciseCount: Int,
    val workouts: List<SyncedWorkout>,
    val sleepCount: Int,
    val lastSleepEndAt: Instant?,
    val restingHeartRateCount: Int,
    val heartRateSampleCount: Int,
    val speedSampleCount: Int,
    val activityIntervalCount: Int,
    val routesComplete: Boolean,
    val weightCount: Int,
)
