/*
 * Tests two home-screen rules. measureTimeMatchedBaselines averages past days' steps, counted only
 * up to the same time of day. HistoryViewport is a date window that is panned and zoomed between
 * an earliest day and today.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeRulesTest {
    @Test
    fun theUsualStepsCountOnlyTheSameHoursOfMeasuredDays() = runBlocking {
        val zone = ZoneOffset.UTC
        val today = LocalDate.of(2025, 3, 20)
        fun steps(daysAgo: Long, from: Int, to: Int, count: Long) = StepsRecord(
            today.minusDays(daysAgo).atTime(from, 0).toInstant(zone), null,
            today.minusDays(daysAgo).atTime(to, 0).toInstant(zone), null, count, Metadata.manualEntry()
        )
        // Yesterday's afternoon walk is after noon and does not count; days without steps are skipped.
        val records = listOf(steps(1, 7, 9, 3000), steps(1, 15, 16, 5000), steps(2, 6, 7, 1000))
        // The now is noon today and the cut-off is noon, so only records ending by noon on past
        // days count.
        val (usualSteps, usualDistance) = measureTimeMatchedBaselines(
            today.atTime(12, 0).atZone(zone), zone, LocalTime.NOON, records, emptyList()
        )
        // Yesterday gives 3000 (7–9 am) and two days ago 1000, so the mean is 2000.
        assertEquals(2000.0, usualSteps, 0.001)
        // With no distance records there is no baseline, given as NaN rather than 0.
        assertTrue(usualDistance.isNaN())
    }

    @Test
    fun theHistoryRangeStaysBetweenTheEarliestDayAndToday() {
        val today = LocalDate.of(2025, 3, 20)
        val viewport = HistoryViewport(today, today.minusDays(30))
        // Panning towards newer days cannot pass today.
        viewport.pan(-1.0)
        assertEquals(today, viewport.end)
        assertFalse(viewport.canNewer)
        // Zooming in on the right edge keeps today at the end.
        viewport.zoom(2f, 1f)
        // After the zoom, the window is seven days, today minus six to today.
        assertEquals(today.minusDays(6), viewport.start)
        assertEquals(today, viewport.end)
        viewport.pan(100.0)
        // Panning far back stops at the earliest day.
        assertEquals(today.minusDays(30), viewport.start)
        assertFalse(viewport.canOlder)
        assertTrue(viewport.canNewer)
    }
}
