/*
 * Checks that sharing a live guided workout uploads the phone's recorded route in
 * sequence-numbered chunks. The first chunk is a POST that creates the share and carries a share
 * token; later chunks are PUTs to that share's client id and carry only the new points. The
 * signed-in user is set by reflection on AuthSession. The transport is a lambda that records each
 * request and answers ok, so nothing leaves the process. After each test the session clock is
 * discarded and the user is cleared, so the next test starts signed out.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LiveWorkoutSharingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reflection opens AuthSession's private "user" field, so a test can set the signed-in user
     * directly; AuthSession is passed as the receiver of set.
     */
    private val signedIn = AuthSession::class.java.getDeclaredField("user").apply { isAccessible = true }

    @After
    fun dropSession() {
        // The safe calls allow for no session having been created; the user is cleared after that.
        GuidedWorkoutService.session?.clock?.stopAndDiscard()
        signedIn.set(AuthSession, null)
    }

    @Test
    fun theRouteGoesOutInNumberedChunks() = runBlocking {
        // Signed in as user 7 (the sign-in flow is not part of this area).
        signedIn.set(AuthSession, SignedInUser(7, "a@example.com", "A", "user"))
        // The session is obtained for user 7, the same id as the signed-in user, with one 1_800 s
        // stage.
        val session = GuidedWorkoutService.obtain(app, PlannedWorkout(503, LocalDate.now().toString(), null, "running", "Бег", 30,
            "easy", "", "", "", null, stages = listOf(CardioStage("work", "Бег", "Бег", 1_800, null, null, null))), 7)
        // Points closer than 5 s to the last one are dropped.
        listOf(0L, 2_000L, 5_000L, 10_000L).forEach { session.phoneRoute.add(1_000_000 + it, 55.0, 37.0 + it / 1e8, 5.0, 3.0) }
        // prepare runs after the route points are added, and its key is what both send calls use.
        val key = LiveWorkoutSharing.prepare(app, session)
        val sent = mutableListOf<Triple<String, String, JSONObject>>()
        val transport: suspend (String, String, JSONObject) -> JSONObject = { method, path, body ->
            sent += Triple(method, path, body); JSONObject().put("ok", true)
        }
        assertTrue(LiveWorkoutSharing.send(app, key, transport = transport))
        // A point recorded while sharing is forwarded to the share and goes out as the next chunk.
        session.phoneRoute.add(1_015_000, 55.0, 37.0, 5.0, 3.0)
        assertTrue(LiveWorkoutSharing.send(app, key, transport = transport))
        val (first, second) = sent
        assertEquals("POST" to "/api/v1/workout-live", first.first to first.second)
        // Of the offsets 0, 2 000, 5 000 and 10 000 ms, the point at 2 000 is dropped for being
        // under 5 s after 0, which leaves 3 points.
        assertEquals(3, first.third.getJSONArray("points").length())
        // The first chunk holds sequences 1 to 3, so the next chunk must start at 4.
        assertEquals(1, first.third.getInt("firstSequence"))
        assertEquals(43, first.third.getString("shareToken").length)
        // The update goes to the share created by the POST, addressed by the clientId that the
        // first body carried.
        assertEquals("PUT" to "/api/v1/workout-live/${first.third.getString("clientId")}", second.first to second.second)
        assertEquals(4, second.third.getInt("firstSequence"))
        assertEquals(1, second.third.getJSONArray("points").length())
        // The token goes out only with the creating request.
        assertFalse(second.third.has("shareToken"))
        // Every chunk repeats the planned workout's sport.
        assertEquals("running", second.third.getString("sport"))
    }
}
