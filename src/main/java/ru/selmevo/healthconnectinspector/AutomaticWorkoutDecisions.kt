/*
 * Keeps a signed-in user's accept or reject decisions on automatic workouts in an outbox under
 * no-backup storage. It sends them through one unique WorkManager job per user and exercise, and
 * each job waits for a network connection. enqueue stores the decision before it schedules the
 * job, so a failed schedule still leaves the decision pending for resume. observe reports back
 * once the job has succeeded and the outbox has cleared the exercise.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AutomaticWorkoutDecisions {
    private fun outbox(context: Context, user: Long) =
        AutomaticDecisionOutbox(File(context.noBackupFilesDir, "automatic-decisions"), user)

    /**
     * User 7 and exercise 42 give automatic-decision-7-42, so scheduling the same pair again
     * targets the same unique job.
     */
    private fun workName(user: Long, id: Long) = "automatic-decision-$user-$id"
    fun pendingIds(context: Context, user: Long): Set<Long> =
        outbox(context, user).pendingIds()

    private fun schedule(context: Context, user: Long, id: Long, reconnected: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<AutomaticDecisionWorker>()
            .setInputData(workDataOf("user" to user, "exercise" to id))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            workName(user, id),
            if (reconnected) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }

    @Throws(IOException::class)
    fun enqueue(context: Context, user: Long, id: Long, accept: Boolean) {
        // Throws IllegalStateException before anything is written if user is not the signed-in
        // account.
        check(AuthSession.user?.id == user)
        outbox(context, user).enqueue(id, accept)
        // A scheduling failure is only recorded, not thrown, because the decision is already
        // stored and resume can schedule it again.
        runCatching { schedule(context.applicationContext, user, id) }
            .onFailure { RemoteDiagnostics.record("automatic-workout.schedule.failure", it) }
    }

    fun resume(context: Context, reconnected: Boolean = false) {
        val user = AuthSession.user?.id ?: return
        if (AuthSession.isReviewAccount) return
        pendingIds(context, user).forEach {
            runCatching { schedule(context, user, it, reconnected) }
                .onFailure { RemoteDiagnostics.record("automatic-workout.schedule.failure", it) }
        }
    }

    suspend fun deliver(context: Context, user: Long, id: Long) = withContext(Dispatchers.IO) {
        // If the session has changed, this returns true without touching the outbox.
        if (AuthSession.user?.id != user) return@withContext true
        outbox(context, user).deliver(id, { AuthSession.user?.id }) { decision ->
            val reply = WorkoutCompletionFlow.decideAutomatic(context, user, id, decision.accept)
            // A reply without ok set to true throws here, so the decision is not counted as
            // acknowledged.
            check(reply.optBoolean("ok")) { "Automatic decision not acknowledged" }
            true
        }.also { if (it) RemoteDiagnostics.record("automatic-workout.decision.complete") }
    }

    fun observe(context: Context, owner: LifecycleOwner, user: Long, id: Long, onSaved: () -> Unit) {
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData(workName(user, id))
        // lateinit lets the observer remove itself from inside its own lambda.
        lateinit var observer: Observer<List<WorkInfo>>
        observer = Observer { work ->
            if (AuthSession.user?.id != user) {
                infos.removeObserver(observer)
                return@Observer
            }
            if (work.any { it.state == WorkInfo.State.SUCCEEDED }) {
                // A succeeded job is not enough on its own, because the exercise must also be gone
                // from the outbox; otherwise observing continues.
                if (!pendingIds(context, user).contains(id)) {
                    infos.removeObserver(observer)
                    // The observer is removed first so onSaved runs once, and any exception from
                    // onSaved is recorded instead of propagated.
                    runCatching(onSaved).onFailure {
                        RemoteDiagnostics.record("automatic-workout.refresh.failure", it)
                    }
                }
            }
        }
        infos.observe(owner, observer)
    }
}
