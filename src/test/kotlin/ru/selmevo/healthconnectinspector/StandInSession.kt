package ru.selmevo.healthconnectinspector

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.standin.AndroidKeyStoreStandIn
import ru.selmevo.standin.StandInBackend
import ru.selmevo.standin.User

/**
 * Test set-up: the stand-in backend, an account signed in on it (profile incomplete until
 * [signInWithCompleteProfile]), and waiting for network work.
 */
internal class StandInSession(email: String, language: String = "ru") {
    val backend = StandInBackend.start()
    val user: User
    private val started = mutableListOf<ActivityController<MainActivity>>()

    init {
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("fitme.api.base.url", backend.baseUrl)
        UiLocalizer.initialize(app)
        AppLanguage.initialize(app)
        ProductionExerciseCatalog.initialize(app)
        AppLanguage.save(app, language)
        AndroidKeyStoreStandIn.install()
        AuthSession.initialize(app)
        // What the startup provider does on a device; Robolectric creates no providers. The signed-in
        // start schedules the background sync.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        user = backend.store.googleUser(email, email.substringBefore('@'), backend.config)
        AuthSession.save(backend.store.issueToken(user), SignedInUser(user.id, user.email, user.displayName, user.role))
    }

    /**
     * The sign-in the app's tabs need: the stand-in user gets a complete profile and the session
     * carries it, so the required-profile form stays shut and the signed-in app starts.
     */
    fun signInWithCompleteProfile(): StandInSession = apply {
        user.profile.put("birthDate", "1990-05-01").put("sex", "female").put("weightKg", 64.0).put("heightCm", 168.0)
        AuthSession.save(backend.store.issueToken(user),
            SignedInUser(user.id, user.email, user.displayName, user.role, "1990-05-01", "female", 64.0, 168.0))
    }

    fun start(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }.get()

    /** A stored workout as the stand-in keeps synced ones. */
    fun workout(startedAt: String, type: String, meters: Int, seconds: Int, heartRate: Int? = null): Long {
        val id = backend.store.nextId()
        backend.store.data(user.id).exercises += JSONObject().put("id", id).put("started_at", startedAt)
            .put("normalized_type", type).put("distance_m", meters).put("duration_seconds", seconds)
            .apply { if (heartRate != null) put("avg_hr", heartRate) }
        return id
    }

    /**
     * Ends the started activities first: their coroutines stop with them instead of touching views
     * (and asking for frames) while the next test runs.
     */
    fun close() {
        waitForProgressSyncs()
        started.forEach { runCatching { it.pause().stop().destroy() } }
        backend.stop()
    }
}

/**
 * Waits until no plan checklist syncs: a sync holds a process-wide lock until it resumes on this
 * test's main looper, and the next test's looper would never resume it.
 */
internal fun waitForProgressSyncs() {
    val lock = ExerciseProgressSync::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(ExerciseProgressSync) as Mutex
    waitFor { !lock.isLocked }
}

/** Runs the main looper until [condition] holds; network calls finish on other threads. */
internal fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    val looper = ShadowLooper.shadowMainLooper()
    while (true) {
        // A bounded number of tasks: while a FitMe dialog is open its buttons are restyled on
        // every layout pass (DialogButtonSpacing), which asks for another one, so idling never ends.
        repeat(200) { if (!looper.isIdle) looper.runOneTask() }
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(10)
    }
}

/** Every text shown under [view], depth first. */
internal fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
