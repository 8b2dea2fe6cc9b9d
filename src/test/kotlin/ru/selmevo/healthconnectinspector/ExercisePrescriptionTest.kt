/*
 * Checks that ExercisePrescription.parse turns JSON rows into prescriptions checked against
 * ProductionExerciseCatalog, and that seconds() gives an estimated duration paired with a flag.
 * The catalogue is initialised before each test. Each row comes from row(), which fills the shared
 * fields and leaves reps or a duration to the test.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExercisePrescriptionTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so the catalogue that parse checks ids and row kinds against is
     * ready before any row is parsed.
     */
    @Before
    fun start() = ProductionExerciseCatalog.initialize(context)

    /**
     * Every row gets 3 sets, 60 s rest and an instruction built from the id. JSONObject.put
     * returns the same object, so callers chain repsMin/repsMax or durationSeconds onto it.
     */
    private fun row(id: String) = JSONObject().put("id", id).put("sets", 3).put("restSeconds", 60).put("instruction", "$id 3 подхода")

    @Test
    fun secondsAreEstimatedFromRepsTempoAndSides() {
        val lunges = ExercisePrescription.parse(JSONArray().put(row("lunge").put("repsMin", 8).put("repsMax", 12))).single()
        // 10 reps on each of 2 legs at the 2-0-2-0 tempo of 4 s.
        assertEquals(80 to true, lunges.seconds())
        // A timed row: its 45 s pass through unchanged, and the flag is false where the two-legged
        // lunge gave true.
        val plank = ExercisePrescription.parse(JSONArray().put(row("forearm_plank").put("durationSeconds", 45))).single()
        assertEquals(45 to false, plank.seconds())
    }

    @Test
    fun parseRejectsRowsTheCatalogDoesNotAllow() {
        // A hold takes seconds, not reps.
        assertThrows(IllegalArgumentException::class.java) {
            ExercisePrescription.parse(JSONArray().put(row("side_plank").put("repsMin", 8).put("repsMax", 12)))
        }
        // The two refusals are told apart only by exception type: a known id with the wrong kind
        // of row, or an id the catalogue does not hold.
        assertThrows(IllegalStateException::class.java) {
            ExercisePrescription.parse(JSONArray().put(row("unknown_move").put("repsMin", 8).put("repsMax", 12)))
        }
    }
}
