/*
 * Treats a scheduled check-in as due from its time until three hours later, but only on the same
 * zone-local date.
 */
package ru.selmevo.healthconnectinspector.sync

import java.time.Instant
import java.time.ZoneId

object CheckinTiming {
    private const val LATE_GRACE_MS = 3 * 60 * 60 * 1000L

    fun isDue(scheduledAt: Long, now: Long, zone: ZoneId): Boolean {
        val delta = now - scheduledAt
        // Example: scheduled 23:00 and now 00:30 falls within the grace period, but the dates
        // differ, so the result is false.
        return scheduledAt > 0 &&
            delta in 0..LATE_GRACE_MS &&
            Instant.ofEpochMilli(scheduledAt).atZone(zone).toLocalDate() ==
                Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    }
}
