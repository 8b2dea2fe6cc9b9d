/*
 * Runs GuidedWorkoutClock over two 2 s work stages around a 1 s rest, with a hand-driven wall
 * clock. Active intervals go to a WorkoutStageJournal. tick and advance move the clock forward;
 * the tests check the stage position, the elapsed time, the totals and the journal's per-stage
 * ranges.
 */
package ru.selmevo.healthconnectinspector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GuidedWorkoutClockTest {
    /**
     * Tests move this forward before each tick, so the journal records times starting at 100000.
     */
    private var now = 100_000L
    private val journal = WorkoutStageJournal()
    private fun clock() = GuidedWorkoutClock(listOf(
        GuidedStage(GuidedPhase.WORK, 0, 2), GuidedStage(GuidedPhase.REST, 1, 1), GuidedStage(GuidedPhase.WORK, 1, 2),
    )).apply { wallTimeMillis = { now }; onActiveInterval = journal::active }

    @Test
    fun secondTicksWalkWorkAndRestStagesToTheEnd() {
        val clock = clock()
        // tick returns true on the seconds a stage ends: 2 s closes the first work stage, 3 s the
        // rest and 5 s the last work stage.
        val passed = (1..5).map { now += 1_000; clock.tick(1_000) }
        assertEquals(listOf(false, true, true, false, true), passed)
        assertTrue(clock.finished)
        // Rest counts in the timed total but not as work.
        assertEquals(4_000L, clock.workMillis())
        assertEquals(5_000L, clock.timedMillis())
        assertEquals(2, clock.completedExercises())
        // Back-to-back ticks make one span per stage.
        assertEquals(listOf(WorkoutStageJournal.Range(100_000L, 102_000L)), journal.stages.getValue(0).ranges)
    }

    @Test
    fun aLongGapIsSpreadOverTheStagesItCovers() {
        val clock = clock()
        now += 4_500
        // 4500 ms covers the first work stage (2000) and the rest (1000), leaving 1500 ms in stage
        // 2. So the stages begin at 100000, 102000 and 103000.
        assertTrue(clock.advance(4_500))
        assertEquals(2, clock.position)
        assertEquals(1_500L, clock.elapsed)
        assertEquals(listOf(100_000L, 102_000L, 103_000L), (0..2).map { journal.stages.getValue(it).ranges.single().start })
        clock.paused = true
        // While paused, advance reports no stage change and elapsed stays at 1500.
        assertFalse(clock.advance(10_000))
        assertEquals(1_500L, clock.elapsed)
    }
}
