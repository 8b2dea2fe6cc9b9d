/*
 * Queues HealthSyncWorker runs through WorkManager in three forms: a one-off continuation delayed
 * by ten seconds, an hourly periodic job, and an expedited one-off run. All three require a
 * connected network. Each uses a unique work name, so repeated calls chain, update or are ignored
 * instead of piling up.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val IMMEDIATE_NAME = "fitme_health_immediate_sync"
    private const val PERIODIC_NAME = "fitme_health_periodic_sync"

    fun enqueueChangesContinuation(context: Context) {
        val request = OneTimeWorkRequestBuilder<HealthSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay(10, TimeUnit.SECONDS)
            .build()

        // APPEND_OR_REPLACE chains this run after any pending continuation, but starts a fresh
        // chain if the earlier one failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "fitme_health_changes_continuation",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
    }

    fun schedulePeriodic(context: Context) {
        // Runs before the sync is enqueued on every call to schedulePeriodic.
        WorkoutGoalNotificationWorker.schedule(context, true)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = PeriodicWorkRequestBuilder<HealthSyncWorker>(
            repeatInterval = 60,
            repeatIntervalTimeUnit = TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, java.time.Duration.ofMinutes(1))
            .build()

        // UPDATE keeps an existing periodic job and its timing but applies this request's spec, so
        // calling this repeatedly does not restart the hour.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun enqueueImmediate(context: Context) {
        val request = OneTimeWorkRequestBuilder<HealthSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setExpedited(androidx.work.OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, java.time.Duration.ofMinutes(1))
            .build()

        // KEEP drops this request while a run with the same name is pending or running, so
        // repeated calls lead to a single sync.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_NAME,
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
