package ru.selmevo.healthconnectinspector

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.healthconnectinspector.sync.HealthDataUpdates
import ru.selmevo.standin.StandInBackend
import ru.selmevo.standin.sqlTime
import stubs.healthconnect.InMemoryHealthConnect
import stubs.healthconnect.ShadowHealthConnectClient

/** The home tab from the start, signed in as a user whose synced data the stand-in backend holds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowHealthConnectClient::class])
class HomeTabTest {
    /**
     * The session is signed in with a complete profile when the test instance is built, before
     * setUp runs.
     */
    private val session = StandInSession("anna@example.com").signInWithCompleteProfile()
    private val backend get() = session.backend
    private val user get() = session.user

    @Before
    fun setUp() {
        // Clears records left by an earlier test before seeding this one.
        InMemoryHealthConnect.reset()
        steps(8000.0)
        val data = backend.store.data(user.id)
        // Weights from three days ago and one day ago; the home treats the later 64.2 kg as the
        // latest.
        listOf(3L to 64.8, 1L to 64.2).forEach { (daysAgo, kg) ->
            data.weights["w$daysAgo"] = JSONObject().put("measured_at", sqlTime(Instant.now().minusSeconds(daysAgo * 86_400))).put("weight_kg", kg)
        }
    }

    @After
    fun tearDown() {
        session.close()
        AuthSession.clear()
    }

    /** Today's synced steps, as the phone's step counter reported them. */
    private fun steps(count: Double) {
        val data = backend.store.data(user.id)
        // The single source "phone" is what both intervals point to. A test may change its package
        // name to change how the source ranks.
        data.sources["phone"] = JSONObject().put("key", "phone").put("packageName", "com.example.steps")
        // One minute after local midnight, so the interval falls inside today in the system zone.
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().plusSeconds(60).toString()
        data.intervals["steps"] = JSONObject().put("metricType", "steps").put("startedAt", start).put("value", count).put("sourceKey", "phone")
        // Distance is 0.7 m a step, e.g. 8000 steps give 5600 m, shown as 5.6.
        data.intervals["distance"] = JSONObject().put("metricType", "distance").put("startedAt", start).put("value", count * 0.7).put("sourceKey", "phone")
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Gives up after 15 s with "timed out" instead of hanging.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each pass runs the main looper and sleeps 20 ms, so results from other threads can
            // land.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun start(): MainActivity = session.start()

    /**
     * Reads a view's text as a string.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsTheSyncedMetricsAndASummaryAndRefreshReloadsThem() {
        val activity = start()
        // Digits only, so grouping separators in the shown number do not matter.
        waitUntil { activity.text(R.id.metricStepsValue).filter(Char::isDigit) == "8000" }
        // The first word with a comma turned into a point, so the locale's decimal mark does not
        // matter.
        assertEquals("5.6", activity.text(R.id.metricDistanceValue).substringBefore(' ').replace(',', '.'))
        // No summary was made yet today, so the home asks for one.
        waitUntil { activity.findViewById<View>(R.id.daySummaryCard).visibility == View.VISIBLE }
        // The generated summary mentions the 8000 steps.
        assertTrue(activity.homeSummary.element!!.summary.contains("8000"))

        // The store changes first; only the refresh click makes the home read it again.
        steps(9500.0)
        activity.findViewById<View>(R.id.refreshCurrentStateButton).performClick()
        waitUntil { activity.text(R.id.metricStepsValue).filter(Char::isDigit) == "9500" }

        // New Health Connect data committed for today reloads the metrics after a short pause.
        steps(11000.0)
        HealthDataUpdates.committed(user.id, System.currentTimeMillis() - 60_000, System.currentTimeMillis())
        // Moves the looper past the pause before the home reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitUntil { activity.text(R.id.metricStepsValue).filter(Char::isDigit) == "11000" }
    }

    @Test
    fun withoutDataTheHomeSendsTheUserToSync() {
        // Leaves the user with no intervals and no weights.
        backend.store.data(user.id).apply { intervals.clear(); weights.clear() }
        val activity = start()
        waitUntil { activity.text(R.id.homeStateMessageTitle) == "Показателей пока нет" }
        activity.findViewById<View>(R.id.homeStatePrimaryAction).performClick()
        // The primary action switches to the sync tab.
        assertEquals(R.id.syncTab, activity.activeTab)
    }

    @Test
    fun withoutTheServerTheOfflineStateShowsAndRetryRecovers() {
        val activity = start()
        waitUntil { activity.text(R.id.metricStepsValue).filter(Char::isDigit) == "8000" }
        // The first load and the day summary it asks for end (arriving late, they would publish over the offline state).
        waitUntil { listOf(R.id.refreshCurrentStateButton, R.id.refreshCurrentSummaryButton).all { activity.findViewById<View>(it).isEnabled } }
        // The port is kept so a new backend over the same store can listen at the same address.
        val port = backend.baseUrl.substringAfterLast(':').toInt()
        backend.stop()
        activity.findViewById<View>(R.id.refreshCurrentStateButton).performClick()
        waitUntil { activity.text(R.id.homeStateMessageTitle) == "Нет связи с сервером" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homeStateMessageCard).visibility)

        // It serves the same store and config, so retry finds the old data.
        val revived = StandInBackend(backend.store, backend.config).also { it.start(port) }
        activity.findViewById<View>(R.id.homeStatePrimaryAction).performClick()
        waitUntil { activity.findViewById<View>(R.id.homeStateMessageCard).visibility == View.GONE }
        // The revived backend is stopped here, since the session's close covers only the original.
        revived.stop()
    }

    @Test
    fun anEventReachesTheServerAndAnEmptyOneIsNotSent() {
        val activity = start()
        // Waits for the home to load before opening the event dialog.
        waitUntil { activity.homeContext != null }
        activity.findViewById<View>(R.id.addCurrentStateButton).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val save = dialog.findViewById<View>(R.id.saveDailyActivityButton)
        dialog.findViewById<EditText>(R.id.dailyActivityInput).setText("   ")
        save.performClick()
        ShadowLooper.idleMainLooper()
        // A text of only spaces is not sent, and the dialog stays open.
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.dailyActivityInput).setText("Бег 30 мин, тяжело")
        save.performClick()
        waitUntil { !dialog.isShowing }
        val events = backend.store.data(user.id).manualEvents
        // Exactly one event reached the server, with its text unchanged.
        assertEquals(listOf("Бег 30 мин, тяжело"), events.map { it.getString("text") })
    }

    @Test
    fun theWeightTileOpensTheHistoryWithTheStoredWeights() {
        val activity = start()
        waitUntil { activity.homeContext != null }
        (activity.findViewById<LinearLayout>(R.id.weightMetricContainer).getChildAt(0) as WeightCard).performClick()
        // Waits for the weight history dialog to open.
        waitUntil { texts(ShadowDialog.getLatestDialog().window!!.decorView).any { "История веса" in it } }
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // The newest weight is selected and the period starts at the older one.
        assertTrue(shown.toString(), shown.any { it.replace(',', '.') == "64.2 кг" })
        assertTrue(shown.toString(), shown.any { it.replace(',', '.').startsWith("Начало периода: 64.8 кг") })
    }

    @Test
    fun theCalorieBalanceOpensTheNutritionTarget() {
        val activity = start()
        val disclosure = activity.findViewById<LinearLayout>(R.id.homeNutritionDisclosure)
        waitUntil { activity.homeContext != null }
        activity.findViewById<View>(R.id.homeCalorieBalance).performClick()
        // 64.2 kg, the latest synced weight, at 1.2 g of protein per kg for a maintained weight without workouts.
        waitUntil { texts(disclosure).any { it.endsWith(": 77") } }
        assertEquals(View.VISIBLE, disclosure.visibility)
        assertTrue(texts(disclosure).contains("Норма КБЖУ на день"))
    }

    @Test
    fun anAcceptedImportedWorkoutReachesTheServer() {
        val began = Instant.now().minusSeconds(7200)
        // An imported workout still awaiting the user's answer.
        val offered = JSONObject().put("id", 5001L).put("title", "Ходьба").put("_decision", "pending")
            .put("started_at", sqlTime(began)).put("ended_at", sqlTime(began.plusSeconds(1800))).put("duration_seconds", 1800.0)
        backend.store.data(user.id).exercises += offered
        start()
        waitUntil { ShadowDialog.getLatestDialog()?.let { dialog -> texts(dialog.window!!.decorView).contains("Да, добавить") } == true }
        val dialog = ShadowDialog.getLatestDialog()
        views(dialog.window!!.decorView).filterIsInstance<Button>().first { it.text == "Да, добавить" }.performClick()
        val app = RuntimeEnvironment.getApplication()
        // Accepting queues one unique job named after the user and the workout.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("automatic-decision-${user.id}-5001").get().size)
        // The queued delivery, as WorkManager runs it once the phone is online.
        val worker = TestListenableWorkerBuilder<AutomaticDecisionWorker>(app).setInputData(workDataOf("user" to user.id, "exercise" to 5001L)).build()
        // The worker is built and run directly, with the same input the queued job would carry.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals("accepted", offered.getString("_decision"))
    }

    @Test
    fun todaysTrainingShowsThePlannedWorkoutAndItsCardOpensIt() {
        // A workout planned for today.
        backend.store.data(user.id).planned += JSONObject().put("id", backend.store.nextId()).put("planned_date", LocalDate.now().toString())
            .put("workout_type", "running").put("title", "Интервалы").put("duration_minutes", 40).put("intensity", "easy")
        val activity = start()
        val training = activity.findViewById<ViewGroup>(R.id.homeTrainingContainer)
        waitUntil { "Тренировка сегодня" in texts(training) }
        // The card's content description starts with the workout title.
        views(training).first { it.contentDescription?.startsWith("Интервалы") == true }.performClick()
        val page = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(texts(page).toString(), texts(page).any { it.trim() == "Начать тренировку" })
    }

    @Test
    fun aPendingWorkoutMatchAsksOnHomeAndTheAnswerReachesTheServer() {
        val began = Instant.now().minusSeconds(7200)
        fun workout(id: Long, source: String, from: Instant) = JSONObject().put("id", id).put("source", source).put("title", "Бег")
            .put("started_at", sqlTime(from)).put("ended_at", sqlTime(from.plusSeconds(1800))).put("duration_seconds", 1800.0)
        val data = backend.store.data(user.id)
        val manual = workout(6001L, "app", began)
        // A workout entered in the app, and one from Health Connect two minutes later. The plan is
        // linked to the app workout through _exercise.
        data.exercises += listOf(manual, workout(6002L, "health_connect", began.plusSeconds(120)))
        data.planned += JSONObject().put("id", 6003L).put("planned_date", LocalDate.now().toString()).put("workout_type", "running")
            .put("title", "Лёгкий бег").put("duration_minutes", 30).put("_exercise", 6001L)
        start()
        waitUntil { ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).contains("Это та же тренировка?") } == true }
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>().first { it.text == "Да, объединить" }.performClick()
        // The answer pairs the plan 6003 with the Health Connect workout 6002.
        waitUntil { "6003:6002" in data.matchAnswers }
        // Merging marks the app's own workout deleted.
        assertTrue(manual.optBoolean("_deleted"))
    }

    @Test
    fun todaysHealthConnectStepsReplaceTheServersOnlyFromASourceAsGood() {
        val healthConnect = InMemoryHealthConnect.current
        // Read access to steps and distance; without it the home cannot read these records.
        healthConnect.granted += listOf(StepsRecord::class, DistanceRecord::class).map { HealthPermission.getReadPermission(it) }
        val from = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        runBlocking {
            // 12000 steps and 8.4 km from the phone's own package, for today.
            healthConnect.insertFrom("com.android.healthconnect.phone", StepsRecord(from, null, from.plusSeconds(60), null, 12000, Metadata.manualEntry()),
                DistanceRecord(from, null, from.plusSeconds(60), null, Length.meters(8400.0), Metadata.manualEntry()))
        }
        // The server's steps come from a watch, which ranks above the phone.
        val source = backend.store.data(user.id).sources.getValue("phone").put("packageName", "com.garmin.android.apps.connectmobile")
        val activity = start()
        waitUntil { activity.findViewById<View>(R.id.daySummaryCard).visibility == View.VISIBLE }
        // The watch's 8000 stay; the phone's 12000 do not replace them.
        assertEquals("8000", activity.text(R.id.metricStepsValue).filter(Char::isDigit))
        // From an unranked app, they give way to the phone's.
        source.put("packageName", "com.example.steps")
        // The refresh reads the changed source again.
        activity.findViewById<View>(R.id.refreshCurrentStateButton).performClick()
        waitUntil { activity.text(R.id.metricStepsValue).filter(Char::isDigit) == "12000" }
    }

    @Test
    fun anOlderHomeAnswerDoesNotReplaceTheShownOne() {
        val activity = start()
        // Waits for a home result that carries its request number.
        waitUntil { activity.homeContext?.has("_homeRequest") == true }
        val shown = activity.homeContext!!
        // A copy of the shown result with a request number one lower.
        val older = JSONObject(shown.toString()).put("_homeRequest", shown.getLong("_homeRequest") - 1)
        activity.publish(older, activity.homeSummary, user.id, LocalDate.now())
        // Identity, not equality: the same object must still be shown.
        assertTrue(shown === activity.homeContext)
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
