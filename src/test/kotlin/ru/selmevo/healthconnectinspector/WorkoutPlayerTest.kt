package ru.selmevo.healthconnectinspector

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WorkoutPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = StandInSession("runner@example.com")
    private val store get() = standIn.backend.store.data(standIn.user.id)
    private val locations = app.getSystemService(LocationManager::class.java)

    init {
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() {
        GuidedWorkoutService.session?.clock?.stopAndDiscard()
        AuthSession.clear()
        standIn.close()
    }

    /** The service as Android would run it, for [seconds], a GPS fix 3.3 m further north each second. */
    private fun runService(seconds: Int) {
        Robolectric.buildService(GuidedWorkoutService::class.java).create().startCommand(0, 1)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        repeat(seconds) { second ->
            shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 55.0 + second * 3.3 / 111_195.0; longitude = 37.0; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
    }

    /** What the autosave worker does once online: sends each outbox entry. */
    private fun deliverOutbox() {
        var done = false
        thread {
            File(app.noBackupFilesDir, "workout-completion-outbox").list().orEmpty().filter { it.endsWith(".json") }
                .forEach { runBlocking { GuidedWorkoutAutosave.deliver(app, it.removeSuffix(".json")) } }
            done = true
        }
        waitFor { done }
    }

    private fun player(activity: MainActivity) = activity.workoutPlayerDialog!!.window!!.decorView

    private fun find(root: View, match: (View) -> Boolean): View? =
        if (match(root)) root else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    private fun click(root: View, text: String) = find(root) { it is TextView && it.text == text }!!.performClick()

    /** A planned 100 m run, started from the player member and run with GPS to its end. */
    private fun runPlannedWorkout(activity: MainActivity): PlannedWorkout {
        val id = standIn.backend.store.nextId()
        store.planned += JSONObject().put("id", id).put("title", "Бег 100 м").put("workout_type", "running")
        val workout = PlannedWorkout(id, LocalDate.now().toString(), null, "running", "Бег 100 м", 1, "easy", "", "", "", null,
            stages = listOf(CardioStage("work", "Бег", "Бег", null, 100.0, 300, 360)))
        activity.startGuidedWorkout(workout)
        click(player(activity), "GPS-темп")
        runService(40)
        deliverOutbox()
        waitFor { store.exercises.isNotEmpty() }
        return workout
    }

    @Test
    fun aFreeTempoRunChosenInTheEntryMenuReachesTheBackend() {
        val activity = standIn.start()
        activity.openWorkoutEntryMenu()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        runService(3)
        click(player(activity), "Завершить")
        deliverOutbox()
        waitFor { store.exercises.isNotEmpty() }
        assertEquals(GuidedWorkoutService.session!!.workout.freeRecordingId, store.exercises.single().getString("_recording"))
        assertEquals("running", store.exercises.single().getString("normalized_type"))
    }

    @Test
    fun aPlannedWorkoutRunWithGpsIsStoredWithItsDistance() {
        runPlannedWorkout(standIn.start())
        assertEquals(100.0, store.exercises.single().getDouble("distance_m"), 5.0)
        assertTrue(store.exercises.single().getBoolean("has_route"))
    }

    @Test
    fun wellbeingSavedAfterTheWorkoutReachesTheBackend() {
        val activity = standIn.start()
        runPlannedWorkout(activity)
        waitFor { find(player(activity)) { it is WorkoutFeedbackCard } != null }
        val card = find(player(activity)) { it is WorkoutFeedbackCard } as WorkoutFeedbackCard
        // The four scales, then Save, as a hand would.
        listOf(7, 1, 5, 8).forEachIndexed { index, value ->
            (find(card) { it is SegmentedRatingView && it.tag == null }!!.apply { tag = index } as SegmentedRatingView).choose(value)
        }
        click(card, "Сохранить")
        deliverOutbox()
        assertEquals(7, store.exercises.single().getJSONObject("feedback").getInt("effort"))
    }

    @Test
    fun liveSharingPostsTheRoute() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val activity = standIn.start()
        activity.openWorkoutEntryMenu()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        click(player(activity), "GPS-темп")
        runService(20)
        find(player(activity)) { it.contentDescription == "Поделиться местоположением" }!!.performClick()
        waitFor { standIn.backend.store.liveShares.values.any { it.getJSONArray("points").length() > 0 } }
        // The link handed to the share sheet opens the stand-in's live page.
        var chooser: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        val shared = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val link = shared.getStringExtra(Intent.EXTRA_TEXT)!!.lines().last()
        assertEquals(200, (URL(link).openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun theMealCardOffersSuggestionsAfterTheWorkout() {
        val activity = standIn.start()
        runPlannedWorkout(activity)
        waitFor { find(player(activity)) { it is WorkoutMealCard } != null }
        val card = find(player(activity)) { it is WorkoutMealCard } as ViewGroup
        assertTrue(texts(card).toString(), texts(card).any { "ккал" in it })
    }
}
