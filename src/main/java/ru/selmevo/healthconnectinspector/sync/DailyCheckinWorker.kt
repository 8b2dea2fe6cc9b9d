/*
 * Shows the daily check-in notification for the time given in the work input, then schedules the
 * next run whether showing succeeded or threw. A failure is sent to remote diagnostics and the
 * work is asked to retry.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import ru.selmevo.healthconnectinspector.RemoteDiagnostics

class DailyCheckinWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): Result {
        return try {
            // A missing key yields 0, which skips the notification.
            val scheduledAt = inputData.getLong("scheduled_at", 0L)
            if (scheduledAt > 0L) DailyCheckinNotificationManager.show(applicationContext, scheduledAt)
            Result.success()
        } catch (error: Exception) {
            RemoteDiagnostics.record("worker.daily-checkin.failure", error)
            Result.retry()
        } finally {
            DailyCheckinScheduler.scheduleNext(applicationContext)
        }
    }
}
