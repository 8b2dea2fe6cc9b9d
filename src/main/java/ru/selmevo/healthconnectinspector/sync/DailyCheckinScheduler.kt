/*
 * Enqueues a one-shot DailyCheckinWorker for the next local 20:30 and passes that moment in epoch
 * millis as "scheduled_at".
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

object DailyCheckinScheduler {
  private const val WORK_NAME = "fitme_daily_checkin"

  fun scheduleNext(context: Context) {
    val now = ZonedDateTime.now()
    var next = now.withHour(20).withMinute(30).withSecond(0).withNano(0)
    // At exactly 20:30 or later the target moves to tomorrow. Example: at 21:00 the delay is 23.5
    // hours.
    if (!next.isAfter(now)) next = next.plusDays(1)
    val delay = Duration.between(now, next).toMillis()
    val request = OneTimeWorkRequestBuilder<DailyCheckinWorker>()
      .setInputData(workDataOf("scheduled_at" to next.toInstant().toEpochMilli()))
      .addTag(WORK_NAME)
      .setInitialDelay(delay, TimeUnit.MILLISECONDS)
      .build()
    // The unique name includes the target date, and KEEP ensures repeated calls for the same date
    // leave the existing request in place.
    WorkManager.getInstance(context).enqueueUniqueWork(
      "${WORK_NAME}_${next.toLocalDate()}",
      ExistingWorkPolicy.KEEP,
      request
    )
  }

  /**
   * Cancels by the shared tag, so pending work for every date is removed.
   */
  fun cancel(context: Context) {
    WorkManager.getInstance(context).cancelAllWorkByTag(WORK_NAME)
  }
}
