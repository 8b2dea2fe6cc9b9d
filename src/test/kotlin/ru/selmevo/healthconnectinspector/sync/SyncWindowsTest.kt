/*
 * Checks the window arithmetic behind history sync and the permission rules that bound how far
 * back reads may start. A fixed end instant makes every expected window exact.
 */
package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.HOURS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncWindowsTest {
    private val end = Instant.parse("2024-05-10T12:00:00Z")

    /**
     * With end−30h..end−26h and end−4h..end already covered over a two-day range, three windows
     * come back, newest first. The newest day is read whole even though its last four hours are
     * covered. Then comes the gap end−26h..end−24h, then end−48h..end−30h.
     */
    @Test
    fun historySyncKeepsTheNewestDayAndFillsOnlyTheGapsOfOlderDays() {
        val covered = listOf(end.minus(30, HOURS) to end.minus(26, HOURS), end.minus(4, HOURS) to end)
        val windows = remainingHistoryWindows(end.minus(2, DAYS), end, covered)
        assertEquals(
            listOf(
                end.minus(1, DAYS) to end,
                end.minus(26, HOURS) to end.minus(1, DAYS),
                end.minus(2, DAYS) to end.minus(30, HOURS),
            ),
            windows,
        )
    }

    /**
     * Only a window ending at the overall end, without forceFull, starts a week back. With
     * forceFull the window keeps its own start. An older window ending at windowStart also keeps
     * its own start.
     */
    @Test
    fun onlyTheNewestWindowReachesBackAWeekForProviderCorrections() {
        val windowStart = end.minus(1, DAYS)
        assertEquals(end.minus(7, DAYS), providerCorrectionStart(windowStart, end, end, forceFull = false))
        assertEquals(windowStart, providerCorrectionStart(windowStart, end, end, forceFull = true))
        assertEquals(windowStart.minus(1, DAYS), providerCorrectionStart(windowStart.minus(1, DAYS), windowStart, end, forceFull = false))
    }

    /**
     * Any read permission allows a sync, but the background permission alone does not. Without the
     * history permission, a start 365 days back is clamped to 30 days before the end; with it, the
     * start is kept.
     */
    @Test
    fun withoutTheHistoryPermissionReadsStartThirtyDaysBack() {
        val steps = setOf(HealthPermission.getReadPermission(StepsRecord::class))
        assertTrue(HealthConnectPermissions.canSync(steps))
        assertFalse(HealthConnectPermissions.canSync(setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)))
        assertEquals(end.minus(30, DAYS), HealthConnectPermissions.readableStart(end.minus(365, DAYS), end, steps))
        assertEquals(end.minus(365, DAYS), HealthConnectPermissions.readableStart(end.minus(365, DAYS), end, steps + HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY))
    }
}
