/*
 * Checks that ticking a planned exercise in PlanExerciseChecklist fills in an estimated duration,
 * records the completion once the button is pressed, and leaves the progress update queued in
 * shared preferences when the sync fails. A bare Activity hosts a checklist built for user 7 and a
 * one-exercise strength workout. Views are found by type through a depth-first walk of the
 * hierarchy.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlanExerciseChecklistTest {
    /**
     * A plain Activity only serves as context and host for the checklist view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> find(view: View): List<T> = all(view).filterIsInstance<T>()

    @Test
    fun tickingAnExerciseRecordsItAndQueuesItsProgress() {
        // Initialized before the checklist is built; the prescription refers to the exercise id
        // "squat".
        ProductionExerciseCatalog.initialize(activity)
        // Three sets of 10 to 12 reps with 60 s of rest.
        val squats = ExercisePrescription("squat", 3, 10, 12, null, 60, "Приседания 3 × 10–12")
        val workout = PlannedWorkout(41, "2025-05-02", null, "strength", "Сила", 30, "moderate", "", "Приседания 3 × 10–12", "", null, exercises = listOf(squats))
        val checklist = PlanExerciseChecklist(activity, 7, workout)
        activity.setContentView(checklist)
        find<CheckBox>(checklist).single().performClick()
        // 3 sets of 44 s (11 reps at 4 s) plus 60 s rest each.
        assertEquals("6", find<EditText>(checklist).single().text.toString())
        // CheckBox extends Button, so it has to be excluded to find the single plain button that
        // saves.
        find<Button>(checklist).single { it !is CheckBox }.performClick()
        ShadowLooper.idleMainLooper()
        // Minutes 6 from the estimate and effort 5, which the test never set.
        assertEquals(ExerciseCompletion(6, 5), checklist.completion(0))
        assertTrue(find<CheckBox>(checklist).single().isChecked)
        // No one is signed in, so the sync fails and the update stays queued for the next one.
        val queued = activity.getSharedPreferences("exercise_completion_v1", Context.MODE_PRIVATE).getString("pending:${checklist.key}:0", null)
        val body = JSONObject(queued!!)
        assertEquals(listOf(0, true, 6, 5, "squat"), listOf(body.getInt("stepIndex"), body.getBoolean("done"), body.getInt("minutes"), body.getInt("effort"), body.getString("exerciseId")))
        // Lets the background syncs finish before the test ends.
        waitForProgressSyncs()
    }
}
