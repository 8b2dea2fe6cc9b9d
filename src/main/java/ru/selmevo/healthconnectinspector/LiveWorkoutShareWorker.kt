/*
 * WorkManager job that sends one live-workout share named by its key input. A missing key fails
 * the job for good, while a false result or any exception asks WorkManager to retry later.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class LiveWorkoutShareWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        val key = inputData.getString("key") ?: return Result.failure()
        if (LiveWorkoutSharing.send(applicationContext, key)) Result.success() else Result.retry()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.retry()
    }
}
