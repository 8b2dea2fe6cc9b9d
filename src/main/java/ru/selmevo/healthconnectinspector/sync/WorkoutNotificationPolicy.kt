/*
 * Pure rules for which synced workouts may be announced. A workout qualifies only if its interval
 * is positive and already ended, and workouts from one specific package must have ended within
 * five hours. counted keeps qualifying workouts whose id and package appear among visible keys,
 * once per key.
 */
package ru.selmevo.healthconnectinspector.sync

import java.time.Duration
import java.time.Instant

object WorkoutNotificationPolicy {
    data class RecordKey(val externalId: String, val packageName: String)

    fun recent(workout: SyncedWorkout, now: Instant): Boolean {
        if (!workout.startedAt.isBefore(workout.endedAt) || workout.endedAt.isAfter(now)) return false
        if (workout.packageName == "com.google.android.apps.fitness" &&
            Duration.between(workout.endedAt, now) > Duration.ofHours(5)
        ) return false
        return true
    }

    fun counted(
        workouts: List<SyncedWorkout>, visible: Set<RecordKey>, now: Instant
    ): List<SyncedWorkout> = workouts
        .filter {
            // Blank ids or packages are rejected even if they appear in visible.
            it.id.isNotBlank() && it.packageName.isNotBlank() && recent(it, now) &&
                RecordKey(it.id, it.packageName) in visible
        }
        .distinctBy { RecordKey(it.id, it.packageName) }
}
