/*
 * Uploads one stored food-diary draft in the background. enqueue schedules a unique job that needs
 * a network connection, keyed by user and draft id. doWork loads that draft and posts its payload
 * unless its state is already "ready". It then marks the draft ready and returns the draft's day
 * as output "date". Failed uploads leave the draft "pending" and retry, or mark it "error" and
 * fail.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class FoodDiaryWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val id = inputData.getString(DraftKey) ?: return Result.failure()
        val userId = inputData.getLong(UserKey, 0L)
        // The job ends in failure if nobody is signed in, or if the signed-in user is not the one
        // it was queued for. getLong yields 0 when the key is absent.
        if (AuthSession.user?.id != userId) return Result.failure()
        val token = AuthSession.accessToken ?: return Result.failure()
        // The store opened here is closed in the finally block on every path, including the
        // not-found return.
        val db = FoodDiaryStore(applicationContext)
        return try {
            val draft = db.get(id, userId) ?: return Result.failure()
            // A draft already in state "ready" skips the POST, so it is not sent a second time.
            if (draft.state != "ready") {
                FoodDiaryApi.request("POST", token, JSONObject(draft.payload))
                db.update(id, userId, "ready")
            }
            Result.success(Data.Builder().put("date", draft.day).build())
        } catch (exception: Exception) {
            // Cancellation is rethrown so the stop reaches WorkManager instead of overwriting the
            // draft state.
            if (exception is CancellationException) throw exception
            // I/O failures always retry; other failures retry while under three attempts,
            // unless the API answered with a client error other than 409 or 429.
            val retryable = exception is IOException || runAttemptCount < 3 &&
                (exception !is FoodApiException || exception.code >= 500 || exception.code == 409 || exception.code == 429)
            // For example, a 404 on the first run (runAttemptCount 0) records "error" and fails. A
            // 503 on the fourth run (count 3) also fails, while an IOException always retries.
            db.update(id, userId, if (retryable) "pending" else "error", UserErrors.message(exception, "food.background.failure"))
            if (retryable) Result.retry() else Result.failure()
        } finally {
            db.close()
        }
    }

    companion object {
        private const val DraftKey = "id"
        private const val UserKey = "user"

        /**
         * KEEP leaves an already queued job for the same user and draft in place. Retries back off
         * exponentially starting from 20 seconds.
         */
        fun enqueue(context: Context, id: String, user: Long): Operation =
            WorkManager.getInstance(context).enqueueUniqueWork(
                "food-$user-$id",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(FoodDiaryWorker::class.java)
                    .setInputData(Data.Builder().put(DraftKey, id).put(UserKey, user).build())
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS)
                    .build(),
            )
    }
}
