/*
 * Delivers the autosaved entry named in input data and maps the outcome to a WorkManager result;
 * after a delivery exception it journals SAVE_FAILED and retries.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/** Фоновая доставка автосохранённой записи тренировки. */
class GuidedWorkoutAutosaveWorker(
    context: Context, params: WorkerParameters
) : CoroutineWorker(context, params) {
    /**
     * Доставляет запись; при ошибке отмечает SAVE_FAILED в журнале и просит повтор.
     */
    override suspend fun doWork(): Result {
        // With no entry key there is nothing to deliver, so the work fails permanently instead of
        // retrying.
        val entry = inputData.getString("entry") ?: return Result.failure()
        try {
            val delivered = GuidedWorkoutAutosave.deliver(applicationContext, entry)
            return if (delivered) Result.success() else Result.retry()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a stopped worker is not journaled as a failed save.
            throw cancelled
        } catch (e: Exception) {
            // ошибка доставки: ниже фиксируем её в журнале
        }
        // Wrapped so a read or journal error cannot prevent the retry below.
        runCatching {
            val payload = GuidedWorkoutAutosave.read(applicationContext, entry)
            if (payload != null) {
                val userId = payload.getLong("user")
                // A workout id of zero or less is journaled as null.
                val workout = payload.optLong("workout")
                WorkoutLifecycleJournal.event(
                    applicationContext, WorkoutLifecycleJournal.Event.SAVE_FAILED,
                    user = userId,
                    workout = if (workout > 0L) workout else null
                )
            }
        }
        return Result.retry()
    }
}
