/*
 * Runs the guided workout player end to end under Robolectric. GuidedWorkoutService is built and
 * fed simulated GPS fixes second by second, and its finished recordings go through the completion
 * outbox worker. The tests then check what reaches the StandInSession backend. A workout starts
 * either from the add button on the profile page with the first free sport, or from a planned run
 * seeded for today and opened from its home card. init grants fine location and enables GPS;
 * tearDown stops the service session's clock, signs out and closes the session, so the next test
 * begins with no running workout.
 */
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
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.io.File
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import ru.selmevo.standin.sqlTime

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WorkoutPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    // A weight measured today gives the home its data, as the training block shows only then.
    private val standIn = StandInSession("runner@example.com").signInWithCompleteProfile().apply {
        backend.store.data(user.id).weights["today"] = JSONObject().put("measured_at", sqlTime(Instant.now())).put("weight_kg", 64.0)
    }
    /**
     * A getter, so each read gets the current user's store.
     */
    private val store get() = standIn.backend.store.data(standIn.user.id)
    private val locations = app.getSystemService(LocationManager::class.java)

    init {
        // Fine location granted and GPS enabled, so the service can take fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() {
        // Stops and discards the clock of any session the service still holds.
        GuidedWorkoutService.session?.clock?.stopAndDiscard()
        AuthSession.clear()
        standIn.close()
    }

    /** The service as Android would run it, for [seconds], a GPS fix 3.3 m further north each second. */
    private fun runService(seconds: Int) {
        // Creates and starts the service, then reports TextToSpeech as ready.
        Robolectric.buildService(GuidedWorkoutService::class.java).create().startCommand(0, 1)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        repeat(seconds) { second ->
            shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // 3.3 m further north per second at 111195 m per degree, accuracy 5 m, stamped
                // with the current wall and elapsed clocks.
                latitude = 55.0 + second * 3.3 / 111_195.0; longitude = 37.0; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Advances the main looper by one second per fix, so the service sees one fix each
            // second.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
    }

    /** The autosave worker the finish enqueues, run once online for each outbox entry. */
    private fun deliverOutbox() {
        // Runs the outbox entries on another thread; done flips once every entry has run, and
        // waitFor waits for that.
        var done = false
        thread {
            // Each entry is a .json file in the outbox directory, and its name without the suffix
            // is the worker's input; a missing directory gives no entries.
            File(app.noBackupFilesDir, "workout-completion-outbox").list().orEmpty().filter { it.endsWith(".json") }.forEach {
                runBlocking { TestListenableWorkerBuilder<GuidedWorkoutAutosaveWorker>(app, workDataOf("entry" to it.removeSuffix(".json"))).build().doWork() }
            }
            done = true
        }
        waitFor { done }
    }

    /**
     * The player dialog's root view; the test fails if the player is not open.
     */
    private fun player(activity: MainActivity) = activity.workoutPlayerDialog!!.window!!.decorView

    /**
     * The first view, depth first, that matches, or null.
     */
    private fun find(root: View, match: (View) -> Boolean): View? =
        if (match(root)) root else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    private fun click(root: View, text: String) = find(root) { it is TextView && it.text == text }!!.performClick()

    /** Waits until a shown view under [root] is described as [label], then taps it. */
    private fun tap(label: String, root: () -> View) {
        // Waits until a shown view has the description, then finds it again and taps it.
        waitFor { find(root()) { it.contentDescription == label && it.isShown } != null }
        find(root()) { it.contentDescription == label && it.isShown }!!.performClick()
    }

    /** The header's "+" (here on the profile page), then the first free sport: running. */
    private fun startFreeTempoRun(): MainActivity {
        val activity = standIn.start()
        activity.findViewById<View>(R.id.settingsButton).performClick()
        // Opens the add-workout action inside the profile dialog.
        tap("Добавить тренировку") { activity.profileDialog!!.window!!.decorView }
        // The first item of the sport list is running.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        return activity
    }

    /** Today's planned 100 m run: its home card, its page's start, GPS pace, run to its end and delivered. */
    private fun runPlannedWorkout(): MainActivity {
        // One work stage of 100 m with paceMin 300 and paceMax 360.
        val stage = JSONObject().put("phase", "work").put("label", "Бег").put("instruction", "Бег").put("distanceMeters", 100.0).put("paceMin", 300).put("paceMax", 360)
        store.planned += JSONObject().put("id", standIn.backend.store.nextId()).put("planned_date", LocalDate.now().toString()).put("workout_type", "running")
            .put("title", "Бег 100 м").put("duration_minutes", 1).put("intensity", "easy").put("stages", JSONArray().put(stage))
        val activity = standIn.start()
        // The home card's description joins the title and the open action.
        tap("Бег 100 м. Открыть тренировку") { activity.findViewById(R.id.homeTrainingContainer) }
        tap("Начать тренировку") { ShadowDialog.getLatestDialog().window!!.decorView }
        // Chooses GPS pace before the run.
        click(player(activity), "GPS-темп")
        // 40 s at 3.3 m/s covers about 132 m, past the 100 m stage, so the run ends within the
        // fixes.
        runService(40)
        deliverOutbox()
        // Waits until the backend holds the delivered workout.
        waitFor { store.exercises.isNotEmpty() }
        return activity
    }

    /** The part of the player's page that follows once the run is saved. */
    private inline fun <reified T : View> afterPlannedRun(): T {
        val activity = runPlannedWorkout()
        // Waits until the player shows a view of type T once the run is saved.
        waitFor { find(player(activity)) { it is T } != null }
        return find(player(activity)) { it is T } as T
    }

    @Test
    fun aFreeTempoRunChosenInTheEntryMenuReachesTheBackend() {
        val activity = startFreeTempoRun()
        runService(3)
        click(player(activity), "Завершить")
        deliverOutbox()
        waitFor { store.exercises.isNotEmpty() }
        // The stored workout carries the recording id of the service's free workout.
        assertEquals(GuidedWorkoutService.session!!.workout.freeRecordingId, store.exercises.single().getString("_recording"))
        assertEquals("running", store.exercises.single().getString("normalized_type"))
    }

    @Test
    fun aPlannedWorkoutRunWithGpsIsStoredWithItsDistanceAndSteps() {
        runPlannedWorkout()
        // 100 m within 5 m, measured from the GPS fixes.
        assertEquals(100.0, store.exercises.single().getDouble("distance_m"), 5.0)
        assertTrue(store.exercises.single().getBoolean("has_route"))
        // The one stage gives one stored step.
        assertEquals(1, store.exercises.single().getJSONArray("_steps").length())
    }

    @Test
    fun wellbeingSavedAfterTheWorkoutReachesTheBackend() {
        val card = afterPlannedRun<WorkoutFeedbackCard>()
        // The four scales, then Save, as a hand would.
        listOf(7, 1, 5, 8).forEachIndexed { index, value ->
            (find(card) { it is SegmentedRatingView && it.tag == null }!!.apply { tag = index } as SegmentedRatingView).choose(value)
        }
        click(card, "Сохранить")
        deliverOutbox()
        assertEquals(7, store.exercises.single().getJSONObject("feedback").getInt("effort"))
    }

    @Test
    fun liveSharingPostsTheRouteAndItsLinkShowsIt() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as validated before sharing starts.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val activity = startFreeTempoRun()
        click(player(activity), "GPS-темп")
        runService(20)
        find(player(activity)) { it.contentDescription == "Поделиться местоположением" }!!.performClick()
        // Waits until a live share in the backend holds at least one point.
        waitFor { standIn.backend.store.liveShares.values.any { it.getJSONArray("points").length() > 0 } }
        // The link handed to the share sheet opens the stand-in's live page, its route drawn.
        var chooser: Intent? = null
        // Keeps the first chooser intent the activity starts.
        waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        val shared = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text's last line is the link, and the test fetches the page from it.
        val page = URL(shared.getStringExtra(Intent.EXTRA_TEXT)!!.lines().last()).readText()
        // The page must draw the route as a polyline with numeric points and carry a non-empty
        // heading.
        assertTrue(page, Regex("<polyline[^>]* points=\"[\\d.]+,").containsMatchIn(page))
        assertTrue(page, Regex("<h1>[^<]+</h1>").containsMatchIn(page))
    }

    @Test
    fun theMealCardOffersSuggestionsAfterTheWorkout() {
        val card = afterPlannedRun<WorkoutMealCard>()
        assertTrue(texts(card).toString(), texts(card).any { "ккал" in it })
        // A dish of the day (its title lists its foods) opens its cooking, step by step.
        find(card) { it is TextView && " + " in it.text }!!.performClick()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("Как приготовить") })
    }

    @Test
    fun aPlannedWorkoutsMealsIncludeTheMealBeforeItsStart() {
        // Planned for 18:00 today, so the meal three hours before falls at 15:00.
        store.planned += JSONObject().put("id", standIn.backend.store.nextId()).put("planned_date", LocalDate.now().toString()).put("planned_time", "18:00")
            .put("workout_type", "running").put("title", "Бег 100 м").put("duration_minutes", 30).put("intensity", "easy")
        val activity = standIn.start()
        tap("Бег 100 м. Открыть тренировку") { activity.findViewById(R.id.homeTrainingContainer) }
        tap("Питание к тренировке") { ShadowDialog.getLatestDialog().window!!.decorView }
        val card = find(ShadowDialog.getLatestDialog().window!!.decorView) { it is WorkoutMealCard }!!
        click(card, "За 3 часа до тренировки")
        // 15:00, three hours before the start: a dish that fuels the run, and no after-workout dishes.
        val fuel = RecipeMealStrings.text("fuel", "ru").substringBefore("%s")
        assertTrue(texts(card).toString(), texts(card).any { fuel in it } && texts(card).none { it == "Питание после тренировки" })
    }

    @Test
    fun thePaceGaugeShowsTheRunsPace() {
        val activity = startFreeTempoRun()
        click(player(activity), "GPS-темп")
        runService(20)
        val gauge = find(player(activity)) { it is PaceGaugeView }!!
        // The description is an m:ss pace and then the free workout label; 3.3 m/s gives 1000 /
        // 3.3 ≈ 303 s, shown as 5:03.
        assertTrue(gauge.contentDescription.toString(), Regex("\\d+:\\d\\d Свободная тренировка").matches(gauge.contentDescription))
    }
}
