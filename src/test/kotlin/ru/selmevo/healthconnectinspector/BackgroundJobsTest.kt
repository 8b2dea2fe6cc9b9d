/*
 * Each test schedules a background job, forces it with run, and checks the result through the
 * notification shadow or the backend store. run marks the job's constraints and initial delay as
 * met. init gives the session user a profile born 28 years ago today, mirrors it into AuthSession,
 * grants notifications and starts the test WorkManager. tearDown closes the session and
 * WorkManager so later test classes start fresh. The cases are the evening check-in, the birthday
 * greeting, a goal met by a synced Health Connect workout, and diagnostics kept while the backend
 * is down.
 */
package ru.selmevo.healthconnectinspector

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.selmevo.healthconnectinspector.sync.BirthdayNotificationScheduler
import ru.selmevo.healthconnectinspector.sync.DailyCheckinScheduler
import ru.selmevo.healthconnectinspector.sync.HealthSyncRepository
import ru.selmevo.healthconnectinspector.sync.WorkoutGoalNotificationWorker
import stubs.healthconnect.InMemoryHealthConnect
import stubs.healthconnect.ShadowHealthConnectClient

/** The jobs that run without a screen, driven by WorkManager's test scheduler against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowHealthConnectClient::class])
class BackgroundJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val session = StandInSession("runner@example.com")
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)
    // Born today 28 years ago (a multiple of four, so a 29 February stays a birthday).
    private val birthDate = LocalDate.now().minusYears(28).toString()

    init {
        // The same profile goes to the backend store and to AuthSession, so jobs reading either
        // side see one user; the access token is the one the session already holds.
        session.user.profile.put("birthDate", birthDate).put("sex", "male").put("weightKg", 75.0).put("heightCm", 180.0)
        AuthSession.save(AuthSession.accessToken!!, SignedInUser(session.user.id, session.user.email, session.user.displayName, "user", birthDate, "male", 75.0, 180.0))
        // Granted so that posting notifications is permitted on API levels that check this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun tearDown() {
        session.close()
        // Later tests start their own WorkManager.
        WorkManagerTestInitHelper.closeWorkDatabase()
        WorkManagerImpl.setDelegate(null)
    }

    /** Lets the pending unique work [name] run, as if its delay had passed and the network were up. */
    private fun run(name: String): UUID {
        // Exactly one unfinished work item must exist under the name; single throws otherwise and
        // fails the test.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }.id
        // The test driver does not follow real time or network state, so both conditions are
        // marked met for this id.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setAllConstraintsMet(id); setInitialDelayMet(id) }
        return id
    }

    private fun state(id: UUID) = WorkManager.getInstance(app).getWorkInfoById(id).get()!!

    @Test
    fun theCheckinNotificationAppearsAtItsTimeAndOpensTheEventDialog() {
        // The default zone is changed below and restored in finally so later tests see the real
        // zone.
        val zone = TimeZone.getDefault()
        // The device's clock shows a second before 20:30, when the check-in is scheduled.
        val now = Instant.now().atOffset(ZoneOffset.UTC).toLocalTime().toSecondOfDay()
        // This finds the offset that makes local time 20:29:59, kept in -12h..+12h. At UTC
        // 02:00:00 (7200 s): 73799 - 7200 = 66599; adding 43200 and taking floorMod 86400 gives
        // 23399; minus 43200 gives -19801 s. That is -05:30:01, so local time reads 20:29:59 of
        // the previous day.
        val offset = ZoneOffset.ofTotalSeconds(Math.floorMod(LocalTime.of(20, 29, 59).toSecondOfDay() - now + 43_200, 86_400) - 43_200)
        // SimpleTimeZone takes its raw offset in milliseconds.
        TimeZone.setDefault(SimpleTimeZone(offset.totalSeconds * 1000, offset.id))
        try {
            // Scheduling happens under the shifted zone, so 20:30 local is one second away.
            // Forcing the delay does not move the clock, so the sleep lets the real time pass
            // 20:30 before the worker runs.
            DailyCheckinScheduler.scheduleNext(app)
            Thread.sleep(1_100)
            // The unique work name carries the date, and LocalDate.now reads it in the shifted
            // zone.
            run("fitme_daily_checkin_${LocalDate.now()}")
            waitFor { notifications.size() == 1 }
        } finally {
            TimeZone.setDefault(zone)
        }
        val notice = notifications.allNotifications.single()
        assertEquals("Как прошёл день?", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // Tapping it starts the app, which opens the dialog for the day's event.
        session.start(shadowOf(notice.contentIntent).savedIntent)
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<android.view.View>(R.id.manualEventDialogRoot) != null })
    }

    @Test
    fun onTheBirthdayTheStandInsGreetingIsShown() {
        BirthdayNotificationScheduler.scheduleNext(app)
        run("fitme_birthday_check")
        waitFor { notifications.size() == 1 }
        val text = notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // Age 28 follows from the birth date set in init.
        assertTrue(text, text.startsWith("С днём рождения, runner! Вам 28."))
    }

    @Test
    fun aGoalMetByASyncedWorkoutIsNoticedOnce() {
        // A 5 km run under 32:30 is planned for the day a watch records 5.2 km in 30 minutes.
        val start = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(2, ChronoUnit.HOURS)
        // The plan date is the workout's local date, so the goal and the workout fall on the same
        // day.
        val date = start.atZone(ZoneId.systemDefault()).toLocalDate().toString()
        val data = session.backend.store.data(session.user.id)
        // Plan 501 has one stage of 5000 m at a pace limit of 390 s per km, which gives 5 × 390 =
        // 1950 s, the 32:30 limit.
        data.planned += JSONObject().put("id", 501).put("planned_date", date)
            .put("stages", JSONArray().put(JSONObject().put("distanceMeters", 5000).put("paceMax", 390)))
        val healthConnect = InMemoryHealthConnect.reset()
        healthConnect.granted += listOf(ExerciseSessionRecord::class, DistanceRecord::class).map { HealthPermission.getReadPermission(it) }
        runBlocking {
            // The session and its distance are inserted under another app's package name; sync
            // then sends them to the backend.
            healthConnect.insertFrom("com.garmin.android.apps.connectmobile",
                ExerciseSessionRecord(start, null, start.plusSeconds(1800), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
                DistanceRecord(start, null, start.plusSeconds(1800), null, Length.meters(5200.0), Metadata.manualEntry()))
            HealthSyncRepository(app).sync()
        }
        // The sync created exactly one exercise in the store, and the notification must point at
        // its id.
        val workout = data.exercises.single().getLong("id")

        val first = run("workout_goal_events_now")
        waitFor { state(first).state == WorkInfo.State.SUCCEEDED }
        // The tag joins the user id, plan 501, the distance of 5000 and the 1950 s limit; 4_300 is
        // the notification id given with the tag.
        val intent = shadowOf(notifications.getNotification("${session.user.id}:501:5000:1950", 4_300).contentIntent).savedIntent
        assertEquals(workout, intent.getLongExtra("goal_exercise_id", 0))
        assertEquals(date, intent.getStringExtra("goal_exercise_date"))
        // The plan:workout pair is acknowledged on the backend, and that acknowledgement keeps the
        // goal from being announced twice.
        assertEquals(setOf("501:$workout"), data.goalAcks)
        // Tapping it opens that workout's page.
        val activity = session.start(intent)
        waitFor { !activity.homeWorkoutOpening }
        // 5,20 is the 5200 m distance in km, written with a decimal comma.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.let { page -> texts(page).any { "5,20" in it } })

        // Swiped away, it does not come back with the next check.
        manager.cancelAll()
        // Rescheduling puts a new immediate check back under the same unique name.
        WorkoutGoalNotificationWorker.schedule(app)
        val again = run("workout_goal_events_now")
        waitFor { state(again).state == WorkInfo.State.SUCCEEDED }
        // The acknowledged goal is not posted again, even though the earlier notification was
        // cancelled.
        assertEquals(0, notifications.size())
    }

    @Test
    fun recordedDiagnosticsStayQueuedWhileTheStandInIsDownAndReachItAfter() {
        RemoteDiagnostics.install(app)
        val queue = RemoteDiagnostics.queue(app, session.user.id)
        // The port is kept so the backend can restart at the address the app already uses.
        val port = session.backend.baseUrl.substringAfterLast(':').toInt()
        session.backend.stop()
        RemoteDiagnostics.record("worker.goal.failure", IOException("timeout"))
        val upload = run("technical-log-upload")
        // The upload fails against the stopped backend and WorkManager queues a retry: one attempt
        // made, state ENQUEUED again.
        waitFor { state(upload).runAttemptCount == 1 && state(upload).state == WorkInfo.State.ENQUEUED }
        // The failed upload leaves the event in the user's queue.
        assertEquals(1, queue.pending().size)

        // Back up, the periodic upload sends them.
        session.backend.start(port)
        run("technical-log-periodic")
        waitFor { queue.pending().isEmpty() }
        // The test picks the one event of android origin and checks its operation and exception
        // class.
        val event = session.backend.store.technicalEvents.single { it.optString("origin") == "android" }
        assertEquals("worker.goal.failure" to "java.io.IOException", event.getString("operation") to event.getString("error_type"))
    }
}
