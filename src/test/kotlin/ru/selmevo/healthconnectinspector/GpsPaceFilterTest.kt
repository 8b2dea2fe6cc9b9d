/*
 * Feeds GpsPaceFilter fixes placed a whole number of metres apart in latitude and checks what add
 * returns. It also checks what the filter accumulates in acceptedDistance, acceptedSpeed and
 * acceptedDurationSeconds. The second argument to add is the current time in milliseconds, which
 * is compared with the fix's own time.
 */
package ru.selmevo.healthconnectinspector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GpsPaceFilterTest {
    /**
     * With this step, latitude offsets are written in metres.
     */
    private val metre = 1 / 111_195.0 // degrees of latitude

    @Test
    fun aSteadyRunGivesItsPaceOnceFiveSecondsAreClean() {
        val filter = GpsPaceFilter(30.0)
        // Seven fixes, one a second, each 3 m further north. The first five give no speed.
        val speeds = (0..6).map { filter.add(GpsPaceFilter.Fix(it * 1_000L, 55.0 + it * 3 * metre, 37.0, 5.0, null), it * 1_000L) }
        assertEquals(listOf(null, null, null, null, null), speeds.take(5))
        assertEquals(3.0, speeds[6]!!, 0.05)
        assertEquals(3.0, filter.acceptedDistance, 0.05)
        // 1000 m at 3 m/s is about 333 s, within 6 s.
        assertEquals(333.0, GpsPaceFilter.paceSeconds(speeds[6])!!, 6.0)
        // A zero speed gives no pace rather than an endless one.
        assertNull(GpsPaceFilter.paceSeconds(0.0))
    }

    @Test
    fun staleInaccurateAndImpossibleFixesAreNotAccepted() {
        val filter = GpsPaceFilter(30.0)
        filter.add(GpsPaceFilter.Fix(0, 55.0, 37.0, 5.0, null), 0)
        // Older than 5 s, worse than 25 m, and 100 m in one second for a runner.
        for ((fix, now) in listOf(
            GpsPaceFilter.Fix(1_000, 55.0 + 3 * metre, 37.0, 5.0, null) to 7_000L,
            GpsPaceFilter.Fix(2_000, 55.0 + 6 * metre, 37.0, 40.0, null) to 2_000L,
            GpsPaceFilter.Fix(3_000, 55.0 + 100 * metre, 37.0, 5.0, null) to 3_000L,
        )) {
            assertNull(filter.add(fix, now))
            assertNull(filter.acceptedSpeed)
        }
        // Standing still by the device's own speed adds time but no distance.
        filter.add(GpsPaceFilter.Fix(4_000, 55.0 + 102 * metre, 37.0, 5.0, 0.1), 4_000)
        // The 102 m jump still adds no distance, since the device's speed marks it as standing.
        // The three rejected fixes before it added nothing either.
        assertEquals(0.0, filter.acceptedDistance, 0.0)
        assertEquals(1.0, filter.acceptedDurationSeconds, 0.0)
    }
}
