/*
 * Summarizes one sync run: the time range covered, counts for each record kind, queued items
 * remaining, newly synced workouts, and whether history was limited.
 */
package ru.selmevo.healthconnectinspector.sync

import java.time.Instant

data class SyncResult(
    val rangeStart: Instant,
    val rangeEnd: Instant,
    val exerciseCount: Int,
    val sleepCount: Int,
    val latestSleepEndAt: Instant?,
    val rhrCount: Int,
    val heartRateSampleCount: Int,
    val speedSampleCount: Int,
    val activityIntervalCount: Int,
    val dailyAggregateCount: Int,
    val queueRemaining: Int,
    val newWorkouts: List<SyncedWorkout>,
    val historyLimited: Boolean = false,
    val weightCount: Int = 0,
)
