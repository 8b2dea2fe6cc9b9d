package ru.selmevo.healthconnectinspector.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarms BackgroundAlarmScheduler sets. Each alarm fires once, so it is set again
 * here.
 */
class FitMeAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BackgroundAlarmScheduler.ACTION_HEALTH_SYNC -> {
                // The worker runs the sync with its network constraint, retries and notices.
                SyncScheduler.enqueueImmediate(context)
                // reset, because the alarm that just fired still counts as registered.
                BackgroundAlarmScheduler.scheduleHealthSync(context, reset = true)
            }
            BackgroundAlarmScheduler.ACTION_DAILY_CHECKIN -> try {
                DailyCheckinNotificationManager.show(context, intent.getLongExtra(BackgroundAlarmScheduler.EXTRA_SCHEDULED_AT, 0L))
            } finally {
                // Set again even when showing throws, as DailyCheckinWorker does.
                BackgroundAlarmScheduler.scheduleDailyCheckin(context)
            }
        }
    }
}
