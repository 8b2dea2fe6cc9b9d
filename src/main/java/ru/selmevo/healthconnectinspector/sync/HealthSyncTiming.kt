package ru.selmevo.healthconnectinspector.sync

internal object HealthSyncTiming {
    const val INTERVAL_MS = 15 * 60 * 1_000L
    const val FOREGROUND_RETRY_MS = 60 * 1_000L

    // Keeps an already registered alarm if it fires within one interval; otherwise schedules a full interval ahead.
    fun nextAlarm(now: Long, previous: Long, registered: Boolean, reset: Boolean): Long {
        // A value of zero or less means no stored alarm. An alarm more than one interval ahead
        // gets rescheduled.
        val scheduled = previous in 1..(now + INTERVAL_MS)
        return if (reset || !registered || !scheduled) now + INTERVAL_MS else maxOf(now, previous)
    }

    fun foregroundDue(now: Long, success: Long?, attempt: Long?): Boolean =
        !isRecent(now, success, INTERVAL_MS) && !isRecent(now, attempt, FOREGROUND_RETRY_MS)

    /**
     * A timestamp later than now never counts as recent, so a clock set back cannot block a run.
     */
    private fun isRecent(now: Long, last: Long?, window: Long): Boolean =
        last != null && now - last in 0..<window
}
