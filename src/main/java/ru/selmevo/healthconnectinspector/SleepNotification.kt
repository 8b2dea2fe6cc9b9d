/*
 * Shows the after-sleep daily recommendation notification for a finished sync, passing the latest
 * sleep end time from the sync result.
 */
package ru.selmevo.healthconnectinspector

import android.util.Log
import ru.selmevo.healthconnectinspector.sync.DailyRecommendationNotificationManager
import ru.selmevo.healthconnectinspector.sync.SyncResult

internal class SleepNotification(
    private val activity: MainActivity,
    private val result: SyncResult
) {
    suspend fun run() {
        try {
            DailyRecommendationNotificationManager.showAfterSleep(
                activity.applicationContext,
                result.latestSleepEndAt
            )
        } catch (error: Throwable) {
            // Any Throwable is only logged as a warning, so a failed notification never reaches
            // the caller.
            Log.w("FitMe360", "Daily recommendation notification was not shown", error)
        }
    }
}
