/*
 * Runs in the background for the signed-in user. It fetches workout goal achievements from the
 * server, posts one notification for each achievement not yet recorded in shared preferences, then
 * acknowledges every achievement back to the server. The run ends early with success when there is
 * no user, the account is a review account, notifications are off, or the channel or its group is
 * blocked. The session is re-checked before each notice and acknowledgement and inside request, so
 * a mid-run account switch stops the run. The companion's schedule enqueues the work as either a
 * periodic or a one-off unique job that needs a network connection.
 */
package ru.selmevo.healthconnectinspector.sync

import ru.selmevo.healthconnectinspector.AppConfig
import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.MainActivity
import ru.selmevo.healthconnectinspector.RemoteDiagnostics
import ru.selmevo.healthconnectinspector.UiLocalizer
import ru.selmevo.healthconnectinspector.WorkoutGoalStatusView

class WorkoutGoalNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Returning success rather than retry means WorkManager will not back off and rerun this
        // attempt. A periodic job still runs at its next interval.
        val user = AuthSession.user ?: return@withContext Result.success()
        val userId = user.id
        if (AuthSession.isReviewAccount) return@withContext Result.success()
        val app = applicationContext
        // Notifications are skipped when they are disabled for the app. On API 33 and above they
        // are also skipped when the runtime POST_NOTIFICATIONS permission has not been granted.
        if (!NotificationManagerCompat.from(app).areNotificationsEnabled() || (
                Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(
                        app,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                )
        ) return@withContext Result.success()
        val manager =
            app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not override the importance the user
        // chose, so it is safe to call this on every run.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                UiLocalizer.text(app, "Достижения целей"),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // The channel is read back so that the user's current importance is checked, not the
        // default passed above.
        val channel = manager.getNotificationChannel(CHANNEL)
        if (channel.importance == NotificationManager.IMPORTANCE_NONE) return@withContext Result.success()
        val channelGroup = channel.group
        if (channelGroup != null &&
            manager.getNotificationChannelGroup(channelGroup)?.isBlocked == true
        ) return@withContext Result.success()
        try {
            val response = request(userId, "/api/v1/notifications/workout-goals")
            val achievements = response.optJSONArray("achievements")
            val prefs = app.getSharedPreferences("workout_goal_notices", Context.MODE_PRIVATE)
            // A null or missing array gives zero iterations. This also covers a 404 from request,
            // which yields an empty object.
            for (index in 0 until (achievements?.length() ?: 0)) {
                // If the account changed during the loop, the run ends with success and the
                // remaining items are left unacknowledged.
                val current = AuthSession.user
                if (current?.id != userId) return@withContext Result.success()
                val event = achievements!!.getJSONObject(index)
                val goalId = event.getLong("goal_id")
                val exerciseId = event.getLong("exercise_id")
                // One notice per user, goal, target and limit.
                val marker =
                    "$userId:$goalId:${event.optInt("target_m")}:${event.optInt("limit_s")}"
                if (!prefs.getBoolean(marker, false)) {
                    val intent = Intent(app, MainActivity::class.java).apply {
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("goal_exercise_id", exerciseId)
                        putExtra("goal_exercise_date", event.getString("local_date"))
                        putExtra("goal_user_id", userId.toString())
                    }
                    // Using the marker's hash as the request code keeps pending intents for
                    // different markers apart, so each carries its own extras.
                    val pending = PendingIntent.getActivity(
                        app,
                        marker.hashCode(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    // Notifications are keyed by tag and id together. With a fixed id and the
                    // marker as tag, each marker gets its own notification.
                    manager.notify(
                        marker,
                        4_300,
                        NotificationCompat.Builder(app, CHANNEL)
                            .setSmallIcon(android.R.drawable.ic_popup_reminder)
                            .setContentTitle(UiLocalizer.text(app, "Цель достигнута"))
                            .setContentText(WorkoutGoalStatusView.description(app, event))
                            .setStyle(
                                NotificationCompat.BigTextStyle()
                                    .bigText(WorkoutGoalStatusView.description(app, event)),
                            )
                            .setContentIntent(pending)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .build(),
                    )
                    // The marker is written synchronously before the acknowledgement is sent. If
                    // that request then fails and the run retries, the notice is not shown again;
                    // only the acknowledgement is repeated.
                    prefs.edit().putBoolean(marker, true).commit()
                }
                val latest = AuthSession.user
                if (latest?.id != userId) return@withContext Result.success()
                // The acknowledgement is sent for every achievement, including ones already marked
                // as notified.
                request(
                    userId,
                    "/api/v1/notifications/workout-goals/ack",
                    JSONObject().put("goalId", goalId).put("exerciseId", exerciseId),
                )
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure is recorded and retried with the backoff set in schedule. This
            // includes the IllegalStateException thrown by request when the account changes.
            RemoteDiagnostics.record("worker.goal.failure", error)
            Result.retry()
        }
    }

    /**
     * Sends a GET when body is null and a POST otherwise, and parses the reply as JSON. A 404
     * becomes an empty object, and any other non-2xx code throws ApiFailure. The token is captured
     * once at the start, so a token change also aborts the call, not just a user change.
     */
    private suspend fun request(
        expectedUserId: Long,
        path: String,
        body: JSONObject? = null,
    ): JSONObject {
        val initialSession = AuthSession.diagnosticSession()
        if (initialSession?.first?.id != expectedUserId) {
            throw IllegalStateException("Account changed before goal request")
        }
        val token = checkNotNull(initialSession).second
        // The block re-checks the session each time it runs, before a connection is built.
        val connection = ConnectionRetry.open {
            val session = AuthSession.diagnosticSession()
            if (session?.first?.id != expectedUserId || session.second != token) {
                throw IllegalStateException("Account changed before goal request")
            }
            (URL("${AppConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                ApiClientVersion.apply(this)
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                // On a failed connect the connection is disconnected before the error is rethrown,
                // so nothing stays open.
                try {
                    connect()
                } catch (error: Exception) {
                    disconnect()
                    throw error
                }
            }
        }
        try {
            // This is a third check after connecting and before the body is written, which narrows
            // the window in which another account's request could go out.
            val session = AuthSession.diagnosticSession()
            if (session?.first?.id != expectedUserId || session.second != token) {
                throw IllegalStateException("Account changed before goal request")
            }
            body?.let { connection.outputStream.use { output -> output.write(it.toString().toByteArray()) } }
            val code = connection.responseCode
            if (code == 404) return JSONObject()
            if (code !in 200..299) throw ApiFailure.from(connection, code)
            return JSONObject(
                connection.inputStream.bufferedReader().use { it.readText() },
            )
        } finally {
            // The connection is disconnected on every path, including the 404 return and thrown
            // failures.
            connection.disconnect()
        }
    }

    companion object {
        private const val CHANNEL = "workout_goal_achievements"

        /**
         * With periodic set, the job runs every 15 minutes and UPDATE keeps an existing schedule
         * while replacing its request. Otherwise a one-off run starts after 15 seconds, and KEEP
         * ignores the call if that job is already pending. Both forms back off exponentially from
         * 1 minute.
         */
        fun schedule(context: Context, periodic: Boolean = false) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workManager = WorkManager.getInstance(context)
            if (periodic) {
                workManager.enqueueUniquePeriodicWork(
                    "workout_goal_events",
                    ExistingPeriodicWorkPolicy.UPDATE,
                    PeriodicWorkRequestBuilder<WorkoutGoalNotificationWorker>(
                        15,
                        TimeUnit.MINUTES,
                    )
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                        .build(),
                )
            } else {
                workManager.enqueueUniqueWork(
                    "workout_goal_events_now",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<WorkoutGoalNotificationWorker>()
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                        .setInitialDelay(15, TimeUnit.SECONDS)
                        .build(),
                )
            }
        }
    }
}
