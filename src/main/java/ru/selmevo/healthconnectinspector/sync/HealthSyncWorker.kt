/*
 * Runs one background sync pass. It exits early for signed-out or review sessions, uploads queued
 * data, then checks Health Connect availability and background read permission before syncing and
 * showing notifications. Skipped runs and permission failures report success, so they are not
 * retried. Network and other errors are logged and retried.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import ru.selmevo.healthconnectinspector.AuthSession

class HealthSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    /**
     * Cancellation is caught first and rethrown, so the general Exception handler cannot turn a
     * cancelled run into a retry.
     */
    override suspend fun doWork(): Result = try {
        if (!AuthSession.isSignedIn || AuthSession.isReviewAccount) Result.success()
        else {
            // The queued upload runs before the SDK and permission checks, so it happens even when
            // Health Connect cannot be read.
            HealthSyncRepository(applicationContext).uploadQueued()
            if (HealthConnectClient.getSdkStatus(applicationContext) != HealthConnectClient.SDK_AVAILABLE) {
                SyncDiagnostics.event(applicationContext, "worker.sdk.skip"); Result.success()
            } else {
                val granted = HealthConnectAccess.client(applicationContext).permissionController.getGrantedPermissions()
                if ("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" !in granted) {
                SyncDiagnostics.event(applicationContext, "worker.permission.skip"); Result.success()
                } else {
                    // Sync results drive both notifications: new workouts and the latest sleep end
                    // time.
                    val result = HealthSyncRepository(applicationContext).sync()
                    WorkoutNotificationManager.show(applicationContext, result.newWorkouts)
                    DailyRecommendationNotificationManager.showAfterSleep(applicationContext, result.latestSleepEndAt)
                    Result.success()
                }
            }
        }
    } catch (error: CancellationException) { throw error } catch (error: SecurityException) { SyncDiagnostics.event(applicationContext, "worker.permission.failure", error = error); Result.success() }
    catch (error: IOException) { SyncDiagnostics.event(applicationContext, "worker.network.failure", error = error); Result.retry() }
    catch (error: Exception) { SyncDiagnostics.event(applicationContext, "worker.failure", error = error); Result.retry() }
}
