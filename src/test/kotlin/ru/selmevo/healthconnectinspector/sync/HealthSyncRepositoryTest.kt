/*
 * Runs HealthSyncRepository.sync end to end against a local HTTP server that records each uploaded
 * batch. The tests check three things: a failed upload leaves its batch in the Room queue and the
 * next sync sends it first; a later sync sends only heart rate that changed since the last one;
 * and missing read permissions stop the sync before anything is queued. The "fitme.api.base.url"
 * system property points the repository either at the server or at a port where nothing listens.
 */
package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.Configuration
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Instant
import java.time.temporal.ChronoUnit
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
import org.robolectric.annotation.Config
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.HealthSyncProgressText
import ru.selmevo.healthconnectinspector.SignedInUser
import ru.selmevo.healthconnectinspector.data.AppDatabase
import stubs.healthconnect.InMemoryHealthConnect
import stubs.healthconnect.ShadowHealthConnectClient

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowHealthConnectClient::class])
class HealthSyncRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.get(context).syncDao()
    /**
     * JUnit makes a new instance for each test, so every test starts from a freshly reset store.
     */
    private val store = InMemoryHealthConnect.reset()
    /**
     * A whole hour one day back is where the shared running session and its heart rate sit.
     */
    private val yesterday = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.DAYS)
    private var server: HttpServer? = null
    /**
     * Holds the parsed body of every batch upload, in arrival order.
     */
    private val received = mutableListOf<JSONObject>()

    /**
     * Each test starts signed in, with empty queue and sync-state tables and one running session
     * with two heart-rate samples; set(null, …) works because the AuthSession fields are static.
     */
    @Before
    fun signIn(): Unit = runBlocking {
        // AuthSession keeps its state in the Android keystore, which Robolectric lacks; set it directly.
        listOf("accessToken" to "token-7", "user" to SignedInUser(7, "runner@example.com", "Runner", "user")).forEach { (name, value) ->
            AuthSession::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // A sync with workouts schedules the goal check; one WorkManager serves every test of the run.
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        // Clearing both tables stops one test's queued batches and checkpoints from reaching the
        // next.
        dao.clearQueue()
        dao.clearState()
        // Read permission only for sessions and heart rate.
        store.granted += listOf(ExerciseSessionRecord::class, HeartRateRecord::class).map { HealthPermission.getReadPermission(it) }
        store.insertFrom("com.garmin.android.apps.connectmobile",
            ExerciseSessionRecord(yesterday, null, yesterday.plusSeconds(1800), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
            heartRate(yesterday, 130, 150))
        // Ends the block with Unit so runBlocking's result matches the declared Unit return type.
        Unit
    }

    @After
    fun stop() {
        // Stops the server and drops the property so the next test does not reach a stale port.
        server?.stop(0)
        System.clearProperty("fitme.api.base.url")
    }

    @Test
    fun withTheBackendDownTheBatchStaysQueuedAndGoesFirstWithTheNextSync() = runBlocking {
        // Port 0 picks a free port, and the socket is closed at once, so a connection there is
        // refused.
        val unused = ServerSocket(0).use { it.localPort }
        System.setProperty("fitme.api.base.url", "http://127.0.0.1:$unused")
        // The first sync fails with an IOException, and its batch must be left in the queue.
        val failure = runCatching { HealthSyncRepository(context).sync() }.exceptionOrNull()
        assertTrue(failure is IOException)
        assertEquals(1, dao.queueCount())
        val queued = dao.getOldestQueued()!!

        // The second sync now reaches a running backend.
        backend()
        val result = HealthSyncRepository(context).sync()
        // The "from" value has a space for the T and no zone, so it is rebuilt as ISO UTC;
        // matching the queued rangeStartMs shows the queued batch arrived first.
        assertEquals(queued.rangeStartMs, Instant.parse(received.first().getJSONArray("sampleSnapshots").getJSONObject(0).getString("from").replace(' ', 'T') + "Z").toEpochMilli())
        // Across all received batches the session appears once, so the retried batch and the new
        // read do not both carry it.
        assertEquals(1, received.sumOf { it.getJSONArray("exerciseSessions").length() })
        assertEquals(1, result.exerciseCount)
        // Nothing is left in the queue once the retried batch and the new one are acknowledged.
        assertEquals(0, result.queueRemaining)
    }

    @Test
    fun theNextSyncSendsOnlyTheHeartRateThatChanged() = runBlocking {
        backend()
        // The first sync sends everything and stores the version the backend returns as its
        // checkpoint.
        HealthSyncRepository(context).sync()
        // A watch adds heart rate to a day the overlap window no longer reaches.
        store.insertFrom("com.garmin.android.apps.connectmobile", heartRate(yesterday.minus(2, ChronoUnit.DAYS), 100, 110, 120))
        // Only the batches of the second sync are inspected.
        received.clear()

        HealthSyncRepository(context).sync()
        // Collects the bpm of every heart-rate sample across all batches, in order.
        val samples = received.flatMap { body -> (0 until body.getJSONArray("heartRateSamples").length()).map { body.getJSONArray("heartRateSamples").getJSONObject(it).getInt("bpm") } }
        // Only the three new samples are sent, not the 130 and 150 already sent.
        assertEquals(listOf(100, 110, 120), samples)
        // optJSONArray treats a batch without exerciseSessions as zero; the session went in the
        // first sync.
        assertEquals(0, received.sumOf { it.optJSONArray("exerciseSessions")?.length() ?: 0 })
    }

    @Test
    fun withoutReadPermissionsTheSyncStopsWithThePermissionMessage() = runBlocking {
        // Removing every grant leaves the repository with no readable type.
        store.granted.clear()
        val failure = runCatching { HealthSyncRepository(context).sync() }.exceptionOrNull()!!
        assertTrue(failure is SecurityException)
        // The Russian progress text for this failure reports the missing read permission.
        assertTrue(HealthSyncProgressText.failure("ru", failure, HealthSyncProgress()).startsWith("Нет разрешения на чтение"))
        // Nothing is queued, so the permission check comes before any batch is built.
        assertEquals(0, dao.queueCount())
    }

    /**
     * One sample per minute from start, and the record ends a minute after the last one: three
     * values give samples at 0, 60 and 120 s and an end at 180 s.
     */
    private fun heartRate(start: Instant, vararg bpm: Long) = HeartRateRecord(start, null, start.plusSeconds(60L * bpm.size), null,
        bpm.mapIndexed { index, value -> HeartRateRecord.Sample(start.plusSeconds(60L * index), value) }, Metadata.manualEntry())

    // Answers the sync uploads the way the server acknowledges them.
    private fun backend() {
        // Port 0 makes the server bind a free port, which is read back below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The prefix catches every path under /api/v1/sync/, but only batch bodies are
            // recorded.
            createContext("/api/v1/sync/") { exchange ->
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                // The handler runs on the server's thread while the test reads the list, hence the
                // lock.
                if (exchange.requestURI.path.endsWith("/batch")) synchronized(received) { received += JSONObject(body) }
                // Every request gets the same acknowledgement with sampleChangesVersion 1.
                val reply = """{"ok":true,"sampleChangesVersion":1}""".toByteArray()
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        // Points the repository at the port the server actually bound.
        System.setProperty("fitme.api.base.url", "http://127.0.0.1:${server!!.address.port}")
    }
}
