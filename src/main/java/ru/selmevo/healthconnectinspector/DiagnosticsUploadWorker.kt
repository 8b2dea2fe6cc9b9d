/*
 * Runs the diagnostics upload as a background job. The job succeeds when RemoteDiagnostics.upload
 * returns true; a false result or any other exception asks for a retry.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class DiagnosticsUploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            if (RemoteDiagnostics.upload(applicationContext)) Result.success() else Result.retry()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a stopped job ends instead of being scheduled for a
            // retry.
            throw error
        } catch (error: Exception) {
            Result.retry()
        }
    }
}
