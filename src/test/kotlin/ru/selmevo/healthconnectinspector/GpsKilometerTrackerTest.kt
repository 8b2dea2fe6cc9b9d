package ru.selmevo.healthconnectinspector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GpsKilometerTrackerTest {
    @Test
    fun splitsKilometresWithTheirLapTimes() {
        val tracker = GpsKilometerTracker()
        tracker.selectStage(0)
        repeat(150) { tracker.add(10.0, 2.0) }
        // Steps longer than 6 s are dropped.
        tracker.add(10.0, 7.0)
        assertEquals(1 to 200, tracker.poll())
        assertNull(tracker.poll())
        // Restored from JSON, a stage entered at 2,350 m closes km 3 with an unknown lap time.
        val restored = GpsKilometerTracker(tracker.json())
        restored.selectStage(1, 2_350.0)
        repeat(65) { restored.add(10.0, 1.0) }
        assertEquals(3 to 0, restored.poll())
    }
}
