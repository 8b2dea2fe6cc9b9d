/*
 * Delivers one stored imported-workout decision as WorkManager work. The ids come from the input
 * data, a false delivery or any exception asks for a retry, and cancellation is rethrown.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/** Background delivery of one imported-workout decision. */
class AutomaticDecisionWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Missing keys read as 0, which the check below rejects.
        val user = inputData.getLong("user", 0L)
        val exercise = inputData.getLong("exercise", 0L)
        // Without ids a retry cannot help.
        if (user <= 0L || exercise <= 0L) return Result.failure()
        return try {
            if (AutomaticWorkoutDecisions.deliver(applicationContext, user, exercise)) Result.success() else Result.retry()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
