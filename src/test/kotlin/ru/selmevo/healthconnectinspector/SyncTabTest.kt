/*
 * Tests the sync tab with the Health Connect client shadowed by an in-memory store. Each test
 * resets that store, empties the local sync queue and state, and seeds one 30-minute run with
 * heart rate from another app's package. Permissions are either answered through the activity's
 * permission callback or granted up front. scan waits on the activity's healthSyncJob. The tests
 * check that sign-in schedules background work, how granted and denied access behave, that a batch
 * stays queued while the backend is down, the details and diagnostics dialogs, and a per-user
 * transfer draft.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlarmManager
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.WorkManager
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import ru.selmevo.healthconnectinspector.data.AppDatabase
import ru.selmevo.healthconnectinspector.sync.HealthConnectPermissions
import stubs.healthconnect.InMemoryHealthConnect
import stubs.healthconnect.ShadowHealthConnectClient

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowHealthConnectClient::class])
class SyncTabTest {
    private val session = StandInSession("runner@example.com")
    /**
     * reset gives each test an empty Health Connect store.
     */
    private val healthConnect = InMemoryHealthConnect.reset()
    private val dao = AppDatabase.get(org.robolectric.RuntimeEnvironment.getApplication()).syncDao()
    /**
     * The read permission for each synced type; tests that grant these up front scan without
     * answering a permission request.
     */
    private val allReads = HealthConnectPermissions.syncedTypes.map { HealthPermission.getReadPermission(it) }

    init {
        runBlocking {
            // The queue and state are cleared because the queue count is asserted later and must
            // start at zero.
            dao.clearQueue()
            dao.clearState()
            // A run from a watch's app yesterday, with its heart rate.
            val start = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(1, ChronoUnit.DAYS)
            healthConnect.insertFrom("com.garmin.android.apps.connectmobile",
                ExerciseSessionRecord(start, null, start.plusSeconds(1800), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
                HeartRateRecord(start, null, start.plusSeconds(120), null,
                    listOf(HeartRateRecord.Sample(start, 130), HeartRateRecord.Sample(start.plusSeconds(60), 150)), Metadata.manualEntry()))
        }
    }

    @After
    fun tearDown() = session.close()

    private fun openSyncTab(): MainActivity = session.start().apply { findViewById<View>(R.id.tabSyncButton).performClick() }

    /** Health Connect's permission screen answers with all it was asked for, or nothing. */
    private fun answerPermissions(activity: MainActivity, grant: Boolean) {
        // The app makes the request asynchronously, so the test waits until it has been recorded.
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // Access is granted in the store before the callback, so the reads that follow the result
        // succeed.
        if (grant) healthConnect.granted += request.requestedPermissions
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // One result per requested permission, all granted or all denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    private fun scan(activity: MainActivity) {
        activity.findViewById<View>(R.id.scanButton).performClick()
        waitFor { activity.healthSyncJob?.isCompleted == true }
    }

    private fun dialogTexts() = texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)

    @Test
    fun signInSchedulesTheBackgroundSyncAndItsAlarms() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // With the profile complete the app itself starts, not the required-profile form.
        AuthSession.save(AuthSession.accessToken!!, SignedInUser(session.user.id, session.user.email, session.user.displayName, "user", "1990-05-01", "female", 64.0, 168.0))
        session.start()
        // Exactly one entry under the periodic sync's unique work name.
        waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("fitme_health_periodic_sync").get().size == 1 }
        // Sign-in also sets two alarms.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun grantedPermissionsLetTheScanSendTheRecordsAndTheOverviewShowsIt() {
        val activity = openSyncTab()
        activity.findViewById<View>(R.id.scanButton).performClick()
        answerPermissions(activity, grant = true)
        waitFor { activity.healthSyncJob?.isCompleted == true }

        assertEquals(listOf(1800), session.backend.store.data(session.user.id).exercises.map { it.optInt("duration_seconds") })
        waitFor { "Данные загружены" in texts(activity.findViewById(R.id.syncOverview)) }
        assertEquals("Доступ разрешён", activity.findViewById<TextView>(R.id.healthConnectAccess).text.toString())
        assertTrue(activity.statusView.text.startsWith("Синхронизация завершена"))
    }

    @Test
    fun deniedPermissionsShowTheCodesMessage() {
        val activity = openSyncTab()
        activity.findViewById<View>(R.id.permissionsButton).performClick()
        answerPermissions(activity, grant = false)
        // The shown message is the Russian text for the permission_denied code.
        waitFor { activity.resultView.text.toString() == HealthConnectStrings.message("ru", "permission_denied") }
        waitFor { activity.findViewById<View>(R.id.setupHealthConnectLink).visibility == View.VISIBLE }
        assertEquals(0, session.backend.store.data(session.user.id).exercises.size)
    }

    @Test
    fun withTheBackendDownTheBatchStaysQueuedAndGoesWithTheNextScan() {
        healthConnect.granted += allReads
        val activity = openSyncTab()
        // The port is kept from the base URL so the backend can restart at the address the app
        // already uses.
        val port = session.backend.baseUrl.substringAfterLast(':').toInt()
        session.backend.stop()
        scan(activity)
        // The failed send leaves the batch in the queue: one entry, nothing stored.
        assertTrue(activity.resultView.text.startsWith("Не удалось соединиться с сервером"))
        assertEquals(1, runBlocking { dao.queueCount() })

        session.backend.start(port)
        scan(activity)
        assertEquals(0, runBlocking { dao.queueCount() })
        assertEquals(1, session.backend.store.data(session.user.id).exercises.size)
    }

    @Test
    fun syncDetailsAndDiagnosticsShowTheServersAnswers() {
        healthConnect.granted += allReads
        val activity = openSyncTab()
        scan(activity)

        activity.findViewById<View>(R.id.syncDetailsButton).performClick()
        // The details dialog shows the server's acknowledgement, which counts one exercise
        // session.
        assertTrue(dialogTexts().any { "server.ack" in it && "exerciseSessions=1" in it })
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        activity.findViewById<View>(R.id.backendDiagnosticsButton).performClick()
        waitFor { "Диагностика сервера" in dialogTexts() }
        assertTrue(dialogTexts().any { "работает, DNS работает, IP 127.0.0.1" in it })
    }

    @Test
    fun theTransferCardKeepsTheDraftPerUser() {
        val activity = openSyncTab()
        activity.findViewById<View>(R.id.syncTab).clickText("Настроить передачу")
        ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.apply {
            clickText("Автоматически после завершения")
            clickText("Сохранить")
        }
        waitFor { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        // The draft is stored under a key made of the user id and ":automatic", so each user keeps
        // their own draft.
        assertTrue(activity.getSharedPreferences("strava_transfer_draft_v1", 0).getBoolean("${session.user.id}:automatic", false))
    }

    /**
     * Finds views whose text contains the given text, then taps the first one whose text is
     * exactly equal to it.
     */
    private fun View.clickText(text: String) {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // The search matches parts of texts too; the view is the one showing exactly this text.
        found.first { (it as TextView).text.toString() == text }.performClick()
    }
}
