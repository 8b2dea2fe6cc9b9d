/*
 * Schedules two wake-up alarms that deliver broadcasts to FitMeAlarmReceiver. The first is a
 * health sync whose next time comes from HealthSyncTiming and is kept in shared preferences
 * between calls. The second is a daily check-in at 20:30 local time. Both go through one private
 * helper that builds an updatable PendingIntent carrying the trigger time as an extra, then
 * requests an exact alarm where allowed and otherwise an inexact one.
 */
package ru.selmevo.healthconnectinspector.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.Duration
import java.time.ZonedDateTime

object BackgroundAlarmScheduler {
    const val ACTION_HEALTH_SYNC = "ru.example.fitme360.BACKGROUND_HEALTH_SYNC"
    const val ACTION_DAILY_CHECKIN = "ru.example.fitme360.DAILY_CHECKIN"
    const val EXTRA_SCHEDULED_AT = "scheduled_at"

    /**
     * Each alarm is wrapped separately, so a failure while scheduling the health sync still lets
     * the check-in alarm be set.
     */
    fun scheduleAll(context: Context, resetHealthSync: Boolean = false) {
        runCatching { scheduleHealthSync(context, resetHealthSync) }
        runCatching { scheduleDailyCheckin(context) }
    }

    @Synchronized
    fun scheduleHealthSync(context: Context, reset: Boolean = false) {
        val preferences = context.getSharedPreferences("health_sync_alarm", Context.MODE_PRIVATE)
        val scheduledAt = preferences.getLong("next_at", 0L)
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so a non-null result means a
        // health sync alarm intent is still registered; that fact is passed on to the timing
        // calculation.
        val request = PendingIntent.getBroadcast(
            context,
            5101,
            Intent(context, FitMeAlarmReceiver::class.java).setAction(ACTION_HEALTH_SYNC),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        val nextAt = HealthSyncTiming.nextAlarm(
            System.currentTimeMillis(),
            scheduledAt,
            request != null,
            reset
        )
        schedule(context, ACTION_HEALTH_SYNC, 5101, nextAt)
        // The time is stored only after scheduling, and the next call reads it back as
        // scheduledAt.
        preferences.edit().putLong("next_at", nextAt).apply()
    }

    fun scheduleDailyCheckin(context: Context) {
        val now = ZonedDateTime.now()
        val target = now.withHour(20).withMinute(30).withSecond(0).withNano(0)
        // Example: at 21:00 today's 20:30 has passed, so tomorrow's 20:30 is used; a call at
        // exactly 20:30 also rolls over to the next day.
        val next = if (target.isAfter(now)) target else target.plusDays(1)
        val delay = Duration.between(now, next).toMillis()
        schedule(context, ACTION_DAILY_CHECKIN, 5102, System.currentTimeMillis() + delay)
    }

    private fun schedule(context: Context, action: String, requestCode: Int, triggerAt: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, FitMeAlarmReceiver::class.java).setAction(action).putExtra(EXTRA_SCHEDULED_AT, triggerAt),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            // Exact alarms are considered only from Android 12 with permission; older versions
            // always take the inexact branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            }
        } catch (_: SecurityException) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
    }
}
