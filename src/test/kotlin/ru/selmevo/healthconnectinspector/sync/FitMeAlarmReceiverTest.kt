/*
 * Checks that each alarm BackgroundAlarmScheduler sets queues the immediate sync through
 * WorkManager once it fires, and that each alarm is then set again. The sync alarm comes back
 * about 15 minutes ahead and the daily check-in at the next local 20:30.
 */
package ru.selmevo.healthconnectinspector.sync

import android.app.AlarmManager
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FitMeAlarmReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The Robolectric shadow of the alarm manager records the scheduled alarms and can fire them.
     */
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Test
    fun firedAlarmsQueueTheSyncAndAreSetAgain() {
        // WorkManager throws if it is initialized twice in one process, so a repeat call from
        // another test is ignored.
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        BackgroundAlarmScheduler.scheduleAll(context)
        // Alarms are keyed by the action of their intent, so two distinct actions give two
        // entries.
        val before = alarms.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.action }
        assertEquals(2, before.size)

        before.values.forEach(alarms::fireAlarm)
        // Runs the broadcasts the fired alarms posted, so their receivers act before the alarms
        // are read again.
        ShadowLooper.idleMainLooper()

        val after = alarms.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.action }
        val sync = after.getValue(BackgroundAlarmScheduler.ACTION_HEALTH_SYNC).triggerAtMs
        // The window of 14 to 15 minutes allows for the time spent between setting the alarm and
        // checking it.
        assertTrue(sync - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)
        // Takes today's 20:30 if it is still ahead, otherwise tomorrow's.
        val checkin = ZonedDateTime.now().withHour(20).withMinute(30).withSecond(0).withNano(0)
            .let { if (it.isAfter(ZonedDateTime.now())) it else it.plusDays(1) }
        // The check allows 2 seconds either way.
        assertEquals(checkin.toInstant().toEpochMilli().toDouble(), after.getValue(BackgroundAlarmScheduler.ACTION_DAILY_CHECKIN).triggerAtMs.toDouble(), 2_000.0)
        // One unique work of this name shows that the fired sync alarm queued the sync.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("fitme_health_immediate_sync").get().size)
    }
}
