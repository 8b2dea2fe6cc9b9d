/*
 * Opens a finished 30-minute run in the training calendar of MainActivity and tests its page:
 * results, chart, route, analysis, comment, name, deletion, rating and the chart viewport. setUp
 * builds the run in two places. One is the backend's store for the user, with heart rate, speed
 * and route samples. The other is an in-memory Health Connect holding the watch's session record,
 * whose id the stored workout points to. It then opens the day and keeps the workout's header and
 * body, and tests read results back through stored().
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.selmevo.standin.sqlTime
import stubs.healthconnect.InMemoryHealthConnect
import stubs.healthconnect.ShadowHealthConnectClient

/** A completed run the stand-in holds with heart rate and a route, opened into its page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowHealthConnectClient::class])
class WorkoutPageTest {
    /**
     * backend and user below are read from this session once, at construction.
     */
    private val session = StandInSession("anna@example.com").signInWithCompleteProfile()
    private val backend = session.backend
    private val user = session.user
    /**
     * Set in setUp, which runs before each test.
     */
    private lateinit var activity: MainActivity
    private lateinit var header: CompactWorkoutHeader
    private lateinit var body: LinearLayout
    /**
     * Two hours ago, in whole seconds, so the 30-minute run has ended; day is its UTC date.
     */
    private val start = Instant.now().minusSeconds(7200).truncatedTo(ChronoUnit.SECONDS)
    private val day = start.atOffset(ZoneOffset.UTC).toLocalDate()

    @Before
    fun setUp() {
        val data = backend.store.data(user.id)
        // 30 minutes northwards at 3 m/s, a sample every 10 s.
        val points = JSONArray()
        // 181 samples, from 0 to 1800 s inclusive.
        for (second in 0..1800 step 10) {
            val time = start.toEpochMilli() + second * 1000L
            // Latitude grows by 3 m per second at 111195 m per degree, so 1800 s cover 5400 m,
            // matching distance_m below.
            points.put(JSONObject().put("lat", 55.0 + second * 3.0 / 111_195.0).put("lon", 37.0).put("time", time))
            // Heart rate climbs one beat per minute from 130, through integer division of the
            // seconds.
            data.heartRate[time] = 130.0 + second / 60
            data.speed[time] = 3.0
        }
        // The watch's record in Health Connect, with the route (which has to end before the record does).
        val record = runBlocking {
            // The route leaves out the last sample, so it holds 180 locations, the count the route
            // upload test checks.
            InMemoryHealthConnect.reset().insertFrom("com.example.watch", ExerciseSessionRecord(start, ZoneOffset.UTC, start.plusSeconds(1800), ZoneOffset.UTC,
                Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = ExerciseRoute((0 until points.length() - 1).map { index ->
                    points.getJSONObject(index).let { ExerciseRoute.Location(Instant.ofEpochMilli(it.getLong("time")), it.getDouble("lat"), it.getDouble("lon")) }
                })))
        }.single()
        // The stored workout: 1800 s, 5400 m, has_route set; external_record_id ties it to the
        // Health Connect record, and _route holds all 181 points.
        data.exercises += JSONObject().put("id", backend.store.nextId()).put("source", "health_connect").put("source_key", "watch")
            .put("title", "Running").put("normalized_type", "running").put("started_at", sqlTime(start))
            .put("ended_at", sqlTime(start.plusSeconds(1800))).put("timezone_offset_minutes", 0)
            .put("local_started_at", start.atOffset(ZoneOffset.UTC).toLocalDateTime().toString())
            .put("duration_seconds", 1800.0).put("distance_m", 5400.0).put("avg_hr", 145.0).put("has_route", true)
            .put("external_record_id", record).put("package_name", "com.example.watch")
            .put("_route", JSONObject().put("source", "health_connect").put("packageName", "com.example.watch").put("points", points))
        activity = session.start()
        // From the start: the workout's day opened in the training calendar, its card in the day's list.
        activity.historyDateInput.setText(day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
        activity.findViewById<View>(R.id.openHistoryDayButton).performClick()
        // Waits until the button is enabled again and the day's list holds a card header.
        waitFor { activity.findViewById<View>(R.id.openHistoryDayButton).isEnabled && views(activity.historyTableContainer).any { it is CompactWorkoutHeader } }
        header = views(activity.historyTableContainer).filterIsInstance<CompactWorkoutHeader>().single()
        // The card's body is the second child of the header's parent layout.
        body = (header.parent as LinearLayout).getChildAt(1) as LinearLayout
    }

    @After
    fun tearDown() {
        session.close()
        AuthSession.clear()
    }

    /**
     * Depth-first list of the view and all its descendants.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Every TextView's text under the view, one per line, for contains checks and failure
     * messages.
     */
    private fun texts(view: View) = views(view).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    /**
     * The single workout in the store, read again on each call so changes made by the page show.
     */
    private fun stored() = backend.store.data(user.id).exercises.single()

    /** Runs the analysis from its header and waits for the stand-in's text. */
    private fun analyse(): TextView {
        // The first disclosure header in the body expands the analysis.
        views(body).filterIsInstance<WorkoutDisclosureHeader>().first().performClick()
        val text = views(body).filterIsInstance<WorkoutAnalysisTextView>().single()
        // The duration phrase appears once the analysis text has arrived.
        waitFor { text.text.contains("Длительность 30 мин") }
        return text
    }

    /**
     * An action button of the header, found by part of its label.
     */
    private fun headerAction(label: String) = views(header.detailActions()).filterIsInstance<Button>().first { it.text.contains(label) }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun openingThePageShowsResultsChartAndRoute() {
        header.performClick()
        assertEquals(View.VISIBLE, body.visibility)
        // 5400 m is shown in kilometres with a comma, 5,40.
        assertTrue(texts(body), texts(body).contains("5,40"))
        waitFor { views(body).any { it is WorkoutRouteView } }
        val chart = views(body).filterIsInstance<WorkoutChartView>().single()
        // Pace is the chart's metric here.
        assertEquals(WorkoutChartMetric.PACE, chart.metric)
        // Built from the 181 speed samples, so more than 100 points.
        assertTrue(chart.points.size > 100)
        // 1000 m at 3 m/s: 5:33 a kilometre over the whole workout.
        assertTrue(texts(body), texts(body).contains("0–30 мин · Темп 5:33"))
        assertTrue(texts(body), texts(body).contains("Маршрут: health_connect"))
    }

    @Test
    fun aRouteOnlyHealthConnectHoldsIsReadQueuedAndUploaded() {
        // With _route gone from the store, the route can only come from Health Connect.
        backend.store.data(user.id).exercises.single().remove("_route")
        // Grants reading of sessions and of routes, both needed to read the record's route.
        InMemoryHealthConnect.current.granted += listOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class), InMemoryHealthConnect.ROUTES_PERMISSION)
        header.performClick()
        waitFor { views(body).any { it is Button && it.text == "Маршрут" } }
        views(body).first { it is Button && it.text == "Маршрут" }.performClick()
        waitFor { views(body).any { it is WorkoutRouteView } }
        // The page sends the queued route itself, then says so (waiting for that lets its upload end in this test).
        waitFor { ShadowToast.getTextOfLatestToast() == "Маршрут сохранён" }
        // The uploaded route holds the 180 locations of the record's route.
        assertEquals(180, stored().optJSONObject("_route")?.getJSONArray("points")?.length())
    }

    @Test
    fun analysisShowsTheStandInText() {
        val text = analyse()
        assertTrue(text.text.contains("дистанция 5.40 км"))
        // The workout's id is marked in analysisReady once its analysis is shown.
        assertTrue(activity.analysisReady.contains(stored().optLong("id")))
    }

    @Test
    fun aCommentIsStoredAndTheAnalysisRedoneWithIt() {
        val text = analyse()
        headerAction("Комментарий").performClick()
        val dialog = latestAlert()
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Save is pressed only once it is enabled.
        waitFor { save.isEnabled }
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Сильный ветер")
        save.performClick()
        // The analysis is run again and includes the comment.
        waitFor { text.text.contains("Сильный ветер") }
        assertEquals("Сильный ветер", stored().optString("comment"))
        // Opened again, the dialog shows the stored comment.
        headerAction("Комментарий").performClick()
        val input = views(latestAlert().window!!.decorView).filterIsInstance<EditText>().single()
        waitFor { input.text.toString() == "Сильный ветер" }
    }

    @Test
    fun aNameIsStoredAndABlankOneFallsBackToTheDetectedType() {
        fun rename(value: String) {
            headerAction("Название").performClick()
            val dialog = latestAlert()
            views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(value)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Waits for the dialog to close before the store is checked.
            waitFor { !dialog.isShowing }
        }
        rename("Утренний бег")
        assertEquals("Утренний бег", stored().optString("user_type"))
        assertEquals("Утренний бег", header.title.text.toString())
        rename("  ")
        // A blank name, here two spaces, removes user_type, and the title falls back to the stored
        // normalized type.
        assertFalse(stored().has("user_type"))
        assertEquals("running", header.title.text.toString())
        assertEquals("Пользовательское название очищено", activity.statusView.text.toString())
    }

    @Test
    fun deletingRemovesTheWorkoutFromTheStandIn() {
        // The overflow menu lists the actions with delete last; it asks before deleting.
        header.actions.getChildAt(0).performClick()
        val menu = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup
        menu.getChildAt(menu.childCount - 1).performClick()
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>().first { it.text == "Удалить" }.performClick()
        // The store keeps the row and marks it _deleted.
        waitFor { stored().optBoolean("_deleted") }
        // The calendar's day is loaded again, without the workout.
        waitFor { "Тренировок нет" in texts(activity.historyTableContainer) }
        assertFalse(views(activity.historyTableContainer).any { it is CompactWorkoutHeader })
    }

    @Test
    fun aRatingIsSavedAndReachesTheStandIn() {
        val card = views(body).filterIsInstance<WorkoutFeedbackCard>().single()
        // Every scale is set to 6; the only enabled button is then the save.
        views(card).filterIsInstance<SegmentedRatingView>().forEach { it.choose(6) }
        views(card).filterIsInstance<Button>().single { it.isEnabled }.performClick()
        // What the outbox worker does with the queued rating.
        runBlocking { GuidedWorkoutAutosave.deliver(activity, "feedback-${user.id}-${stored().optLong("id")}") }
        assertEquals(6, stored().getJSONObject("feedback").getInt("effort"))
        // Once saved, the card shows its edit button.
        assertEquals(View.VISIBLE, card.editButton.visibility)
    }

    @Test
    fun theChartViewportZoomsAroundTheFocusAndStaysInsideTheWorkout() {
        // A chart viewport over a 3600-second workout.
        val viewport = WorkoutChartViewport(3600.0)
        // Doubling in at the middle keeps the middle moment under the finger.
        viewport.transform(2.0, 0.5, 0.5)
        // The window is 3600 / 2 = 1800; keeping the focus at 1800 s in the middle gives a start
        // of 1800 − 0.5 × 1800 = 900.
        assertEquals(900.0, viewport.start, 1e-9)
        assertEquals(1800.0, viewport.window, 1e-9)
        // Panning is clamped at the start, and zooming in stops at 1/64 of the workout.
        viewport.pan(5.0)
        // The pan stops at the workout start, 0.
        assertEquals(0.0, viewport.start, 1e-9)
        viewport.transform(1000.0, 0.0, 0.0)
        // A factor of 1000 is limited to a window of 3600 / 64 = 56.25 s.
        assertEquals(56.25, viewport.window, 1e-9)
        // Averages of the visible window only.
        val points = listOf(WorkoutChartPoint(10, 300.0), WorkoutChartPoint(40, 320.0), WorkoutChartPoint(600, 200.0))
        // Only the samples at 10 s and 40 s lie in 0–56.25 s, so the mean pace is (300 + 320) / 2
        // = 310; the one at 600 s is left out.
        assertEquals(310.0, workoutWindowResult(viewport, points, emptyList()).paceSeconds!!, 1e-9)
    }
}
