package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.launch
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient
import ru.selmevo.standin.AndroidKeyStoreStandIn
import ru.selmevo.standin.StandInBackend
import ru.selmevo.standin.User
import ru.selmevo.standin.sqlTime
import stubs.healthconnect.ShadowHealthConnectClient

/** A completed run the stand-in holds with heart rate and a route, opened into its page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowHealthConnectClient::class])
class WorkoutPageTest {
    private lateinit var backend: StandInBackend
    private lateinit var user: User
    private lateinit var activity: MainActivity
    private lateinit var header: CompactWorkoutHeader
    private lateinit var body: LinearLayout
    private lateinit var exercise: JSONObject
    private val start = Instant.now().minusSeconds(7200).let { it.minusMillis(it.toEpochMilli() % 1000) }

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        System.setProperty("fitme.api.base.url", backend.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        UiLocalizer.initialize(app)
        AppLanguage.initialize(app)
        AppLanguage.save(app, "ru")
        AndroidKeyStoreStandIn.install()
        AuthSession.initialize(app)
        // What the startup provider does on a device; Robolectric creates no providers. The signed-in
        // start schedules the background sync.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        user = backend.store.googleUser("anna@example.com", "Anna", backend.config)
        val data = backend.store.data(user.id)
        // 30 minutes northwards at 3 m/s, a sample every 10 s.
        val points = JSONArray()
        for (second in 0..1800 step 10) {
            val time = start.toEpochMilli() + second * 1000L
            points.put(JSONObject().put("lat", 55.0 + second * 3.0 / 111_195.0).put("lon", 37.0).put("time", time))
            data.heartRate[time] = 130.0 + second / 60
            data.speed[time] = 3.0
        }
        data.exercises += JSONObject().put("id", backend.store.nextId()).put("source", "health_connect").put("source_key", "watch")
            .put("title", "Running").put("normalized_type", "running").put("started_at", sqlTime(start))
            .put("ended_at", sqlTime(start.plusSeconds(1800))).put("timezone_offset_minutes", 0)
            .put("local_started_at", start.atOffset(ZoneOffset.UTC).toLocalDateTime().toString())
            .put("duration_seconds", 1800.0).put("distance_m", 5400.0).put("avg_hr", 145.0).put("has_route", true)
            .put("_route", JSONObject().put("source", "health_connect").put("packageName", "com.example.watch").put("points", points))
        AuthSession.save(backend.store.issueToken(user), SignedInUser(user.id, user.email, user.displayName, "user", "1990-05-01", "female", 64.0, 168.0))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The workout as the calendar day gives it to the page.
        exercise = runBlocking { HistoryApiClient().day(start.atOffset(ZoneOffset.UTC).toLocalDate().toString()) }
            .context.getJSONArray("exercises").getJSONObject(0)
        header = CompactWorkoutHeader(activity, "running", TextView(activity).apply { text = "Running" }, "", time = WorkoutMetrics.startTime(exercise))
        body = activity.completedWorkoutBody(header, exercise, open = { it.visibility = View.VISIBLE }, remove = {
            activity.scope.launch { WorkoutCompletionFlow.remove(activity, user.id, exercise.optLong("id")) }
        })
        activity.findViewById<ViewGroup>(android.R.id.content).addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(header); addView(body) })
    }

    @After
    fun tearDown() {
        backend.stop()
        AuthSession.clear()
    }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    private fun stored() = backend.store.data(user.id).exercises.single()

    /** Runs the analysis from its header and waits for the stand-in's text. */
    private fun analyse(): TextView {
        views(body).filterIsInstance<WorkoutDisclosureHeader>().first().performClick()
        val text = views(body).filterIsInstance<WorkoutAnalysisTextView>().single()
        waitUntil { text.text.contains("Длительность 30 мин") }
        return text
    }

    private fun headerAction(label: String) = views(header.detailActions()).filterIsInstance<Button>().first { it.text.contains(label) }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun openingThePageShowsResultsChartAndRoute() {
        header.performClick()
        assertEquals(View.VISIBLE, body.visibility)
        assertTrue(texts(body), texts(body).contains("5,40"))
        waitUntil { views(body).any { it is WorkoutRouteView } }
        val chart = views(body).filterIsInstance<WorkoutChartView>().single()
        assertEquals(WorkoutChartMetric.PACE, chart.metric)
        assertTrue(chart.points.size > 100)
        // 1000 m at 3 m/s: 5:33 a kilometre over the whole workout.
        assertTrue(texts(body), texts(body).contains("0–30 мин · Темп 5:33"))
        assertTrue(texts(body), texts(body).contains("Маршрут: "))
    }

    @Test
    fun analysisShowsTheStandInText() {
        val text = analyse()
        assertTrue(text.text.contains("дистанция 5.40 км"))
        assertTrue(activity.analysisReady.contains(exercise.optLong("id")))
    }

    @Test
    fun aCommentIsStoredAndTheAnalysisRedoneWithIt() {
        val text = analyse()
        headerAction("Комментарий").performClick()
        val dialog = latestAlert()
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { save.isEnabled }
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Сильный ветер")
        save.performClick()
        waitUntil { text.text.contains("Сильный ветер") }
        assertEquals("Сильный ветер", stored().optString("comment"))
        // Opened again, the dialog shows the stored comment.
        headerAction("Комментарий").performClick()
        val input = views(latestAlert().window!!.decorView).filterIsInstance<EditText>().single()
        waitUntil { input.text.toString() == "Сильный ветер" }
    }

    @Test
    fun aNameIsStoredAndABlankOneFallsBackToTheDetectedType() {
        fun rename(value: String) {
            headerAction("Название").performClick()
            val dialog = latestAlert()
            views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(value)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { !dialog.isShowing }
        }
        rename("Утренний бег")
        assertEquals("Утренний бег", stored().optString("user_type"))
        assertEquals("Утренний бег", header.title.text.toString())
        rename("  ")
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
        waitUntil { stored().optBoolean("_deleted") }
    }

    @Test
    fun theChartViewportZoomsAroundTheFocusAndStaysInsideTheWorkout() {
        val viewport = WorkoutChartViewport(3600.0)
        // Doubling in at the middle keeps the middle moment under the finger.
        viewport.transform(2.0, 0.5, 0.5)
        assertEquals(900.0, viewport.start, 1e-9)
        assertEquals(1800.0, viewport.window, 1e-9)
        // Panning is clamped at the start, and zooming in stops at 1/64 of the workout.
        viewport.pan(5.0)
        assertEquals(0.0, viewport.start, 1e-9)
        viewport.transform(1000.0, 0.0, 0.0)
        assertEquals(56.25, viewport.window, 1e-9)
        // Averages of the visible window only.
        val points = listOf(WorkoutChartPoint(10, 300.0), WorkoutChartPoint(40, 320.0), WorkoutChartPoint(600, 200.0))
        assertEquals(310.0, workoutWindowResult(viewport, points, emptyList()).paceSeconds!!, 1e-9)
    }
}
