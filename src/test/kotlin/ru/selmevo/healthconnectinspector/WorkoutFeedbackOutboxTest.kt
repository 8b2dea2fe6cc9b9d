/*
 * Checks that a workout rating saved for a user reaches the sender through the outbox of
 * GuidedWorkoutAutosave. The test signs a user in by setting a private field of AuthSession by
 * reflection and saves the rating with WorkoutFeedbackStore. It then delivers the entry keyed by
 * user and exercise with a capturing sender, and checks the entry is gone afterwards.
 */
package ru.selmevo.healthconnectinspector

import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WorkoutFeedbackOutboxTest {
    /**
     * The private "user" field of the AuthSession object, made writable so a test can sign in
     * without a backend.
     */
    private val signedIn = AuthSession::class.java.getDeclaredField("user").apply { isAccessible = true }

    @After
    fun signOut() = signedIn.set(AuthSession, null)

    @Test
    fun savedWellbeingGoesOutThroughTheOutbox() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        signedIn.set(AuthSession, SignedInUser(7, "a@example.com", "A", "user"))
        // What WorkManager's start-up provider does in the app (once per test process).
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        // User 7, exercise "900"; as the asserts below read it, effort is the first value, 6, and
        // execution the last, 8.
        WorkoutFeedbackStore.save(app, 7, "900", LocalDate.now(), WorkoutRating(6, 1, 4, 8))
        assertEquals(6, WorkoutFeedbackStore.read(app, 7, "900")!!.getInt("effort"))
        var sent: Pair<Long, JSONObject>? = null
        // The entry name joins "feedback", the user id and the exercise id; the lambda records
        // what is sent, and deliver returns true once it is handed over.
        assertTrue(GuidedWorkoutAutosave.deliver(app, "feedback-7-900", sendFeedback = { _, exercise, values -> sent = exercise to values }))
        assertEquals(900L, sent!!.first)
        assertEquals(8, sent!!.second.getInt("execution"))
        // A delivered entry is removed from the outbox.
        assertNull(GuidedWorkoutAutosave.read(app, "feedback-7-900"))
    }
}
