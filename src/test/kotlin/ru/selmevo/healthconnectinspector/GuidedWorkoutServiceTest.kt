/*
 * Starts GuidedWorkoutService under Robolectric for planned or free-tempo workouts. It checks the
 * session the service exposes and the files it leaves: the completion outbox and the lifecycle
 * journal. A session is obtained or restored first; then the service is started, and runService
 * completes text-to-speech setup and moves the main looper on one second at a time. The 7 passed
 * to obtain and create reappears in the outbox and journal file names.
 */
package ru.selmevo.healthconnectinspector

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.io.File
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GuidedWorkoutServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Planned for today; only the id and the stages vary between tests.
     */
    private fun planned(id: Long, vararg stages: CardioStage) =
        PlannedWorkout(id, LocalDate.now().toString(), null, "running", "Интервалы", 10, "moderate", "", "", "", null, stages = stages.toList())

    private fun runService(seconds: Int, each: (Int) -> Unit = {}) {
        Robolectric.buildService(GuidedWorkoutService::class.java).create().startCommand(0, 1)
        // The shadow text-to-speech does not report setup by itself, so the test reports success.
        // The check on spoken stage names relies on this.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Each pass moves the main looper on one second, then calls each with the zero-based
        // second.
        repeat(seconds) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); each(it) }
    }

    /**
     * The outbox file name joins the 7 from obtain or create with the workout id; the test reads
     * its payload object.
     */
    private fun outbox(id: Long) =
        JSONObject(File(app.noBackupFilesDir, "workout-completion-outbox/facts-7-$id.json").readText()).getJSONObject("payload")

    /**
     * Discards any session left running so the next test starts fresh. The Elvis operator covers
     * the case with no session.
     */
    @After
    fun dropSession() = GuidedWorkoutService.session?.clock?.stopAndDiscard() ?: Unit

    @Test
    fun aPlannedWorkoutRunsWorkAndRestToTheEndAndIsQueuedForTheBackend() {
        val session = GuidedWorkoutService.obtain(app, planned(501,
            CardioStage("work", "Бег", "Бег", 2, null, null, null),
            CardioStage("rest", "Отдых", "Шаг", 1, null, null, null),
            CardioStage("work", "Бег", "Бег", 2, null, null, null)), 7)
        GuidedWorkoutService.start(app)
        // Six seconds cover the 5 s of stages.
        runService(6)
        assertTrue(session.clock.finished)
        assertEquals("PLAN_COMPLETE", session.finishReason)
        // Each stage is announced as it begins.
        assertEquals(3, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.count { it.startsWith("Бег") || it.startsWith("Отдых") })
        // Each step records the seconds of its planned stage: 2, 1 and 2.
        assertEquals(listOf(2, 1, 2), outbox(501).getJSONArray("steps").let { steps -> List(steps.length()) { steps.getJSONObject(it).getInt("seconds") } })
        assertTrue(File(app.noBackupFilesDir, "workout-lifecycle-7.jsonl").readText().contains("\"FINISHED\""))
    }

    @Test
    fun gpsFixesCoverADistanceStageAndCoachThePace() {
        // Permission and an enabled GPS provider are set before the service starts, so the service
        // can receive fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A 100 m stage with a 300–360 s target pace.
        val session = GuidedWorkoutService.obtain(app, planned(502, CardioStage("work", "Бег", "Бег", null, 100.0, 300, 360)), 7)
        session.gpsPaceEnabled = true
        var status = ""
        runService(40) { second ->
            // 3.3 m a second northwards: a 5:03 pace, inside the 5:00-6:00 target.
            shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // At 3.3 m/s, the 100 m take about 30 s, so the 40 s run finishes the stage.
                latitude = 55.0 + second * 3.3 / 111_195.0; longitude = 37.0; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Delivers the simulated fix before the next second passes.
            ShadowLooper.idleMainLooper()
            // Sampled mid-stage, once the pace has had time to settle.
            if (second == 15) status = session.gpsPaceStatus
        }
        assertTrue(status, status.startsWith("GPS: 5:0"))
        assertTrue(session.clock.finished)
        val step = outbox(502).getJSONArray("steps").getJSONObject(0)
        // The fixes add up to 100 m within 4 m.
        assertEquals(100.0, step.getDouble("actualDistanceMeters"), 4.0)
        assertTrue(step.getInt("gpsSamples") > 25)
        assertTrue(outbox(502).getJSONArray("phoneGpsRoute").length() >= 5)
    }

    @Test
    fun aFreeTempoRunIsRecordedAndQueuedAsFreeTempo() {
        FreeTempoWorkoutStore.create(app, 7, "running")
        // The run is taken from the store by its owner id, as it would be after a restart.
        val session = FreeTempoWorkoutStore.restore(app, 7)!!
        GuidedWorkoutService.start(app)
        runService(3)
        // Ends the free run; finishReason and the outbox are read after this.
        GuidedWorkoutService.finish(app)
        assertEquals("FREE_FINISH", session.finishReason)
        val payload = outbox(session.workout.id)
        assertEquals(session.workout.freeRecordingId, payload.getString("freeRecordingId"))
        assertEquals("running", payload.getString("sport"))
    }
}
