/*
 * Collects technical info and error events as JSON in a per-user file queue and uploads them in
 * batches. install must run first: it stores the application context and enqueues a periodic job
 * and a one-shot upload job of type DiagnosticsUploadWorker. record builds an event from an
 * operation name and an optional throwable, appends it to the signed-in user's queue and schedules
 * a one-shot upload. upload posts pending files and acknowledges only the ids the server accepted
 * among those sent. The stored context and the failure tracker are shared by every call.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object RemoteDiagnostics {
    private const val PERIODIC = "technical-log-periodic"
    private const val IMMEDIATE = "technical-log-upload"
    /**
     * Set only by install, and record returns without queueing while it is still null.
     */
    private var app: Context? = null
    /**
     * record checks this before queueing an error and marks the error only after the append
     * succeeds, so a throwable it reports as contained is not queued again.
     */
    private val failures = DiagnosticFailureTracker()

    /**
     * Each user gets a separate directory, so switching accounts never mixes queued events.
     */
    fun queue(context: Context, user: Long): DiagnosticEventQueue =
        DiagnosticEventQueue(File(context.noBackupFilesDir, "technical-events/$user"))

    fun install(context: Context) {
        app = context.applicationContext
        runCatching {
            val work = PeriodicWorkRequestBuilder<DiagnosticsUploadWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
            // KEEP leaves an existing periodic job in place, so repeated install calls do not
            // reset its schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, work)
            schedule(context)
        }
    }

    /**
     * Serializes appends and failure marking across threads.
     */
    @Synchronized
    fun record(
        operation: String, error: Throwable? = null, severity: String = if (error == null) "info" else "error",
        path: String = "", status: Int? = null, requestId: String = "", technicalCode: Int? = null,
    ) {
        // Cancellation is normal coroutine control flow and is not reported.
        if (error is CancellationException) return
        val context = app ?: return
        val user = AuthSession.user?.id ?: return
        if (error != null && failures.contains(error)) return
        // Any failure while building or writing the event is swallowed, and the upload is still
        // scheduled afterwards.
        runCatching {
            val id = UUID.randomUUID().toString().replace("-", "")
            val frames = JSONArray()
            // Keeps the top 12 frames and caps each string at 160 characters. A negative line
            // number such as -2 is stored as 0.
            error?.stackTrace?.take(12)?.forEach { frame ->
                val safe = frame.className.take(160)
                frames.put(JSONObject()
                    .put("class", safe)
                    .put("method", frame.methodName.take(160))
                    .put("file", (frame.fileName ?: "").take(160))
                    .put("line", frame.lineNumber.coerceAtLeast(0)))
            }
            // Follows at most 8 links of the cause chain. The first ApiFailure found overrides the
            // caller's path, status and request id.
            val causeApi = generateSequence(error) { it.cause }.take(8).filterIsInstance<ApiFailure>().firstOrNull()
            // Drops the query string, so "/api/v1/x?a=1" is stored as "/api/v1/x".
            val pathSafe = causeApi?.path ?: path.substringBefore('?')
            val serverEvent = JSONObject()
                .put("eventId", id)
                .put("occurredAt", System.currentTimeMillis() / 1000)
                .put("operation", operation.take(80))
                .put("severity", severity)
                .put("errorType", error?.javaClass?.name ?: "")
                .put("frames", frames)
                .put("versionCode", 107)
                .put("path", pathSafe)
                .put("httpStatus", causeApi?.status ?: status ?: 0)
                .put("requestId", causeApi?.requestId ?: requestId)
                .put("errorCode", technicalCode ?: JSONObject.NULL)
            queue(context, user).append(id, serverEvent.toString())
            if (error != null) failures.mark(error)
        }
        schedule(context)
    }

    private fun schedule(context: Context) {
        runCatching {
            val work = OneTimeWorkRequestBuilder<DiagnosticsUploadWorker>()
                .setInitialDelay(10, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
            // KEEP means a pending upload is not replaced, so a burst of records does not keep
            // pushing back the 10-second delay.
            WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE, ExistingWorkPolicy.KEEP, work)
        }
    }

    suspend fun upload(context: Context): Boolean = withContext(Dispatchers.IO) {
        // With no session, or with a review account, it returns true because there is nothing to
        // send. false is returned only for server or response failures.
        val (user, token) = AuthSession.diagnosticSession() ?: return@withContext true
        if (user.reviewAccount) return@withContext true
        // Sends at most eight batches per call. It stops early when the queue is empty or when the
        // signed-in user changes.
        repeat(8) {
            if (AuthSession.user?.id != user.id) return@withContext true
            val queued = queue(context, user.id)
            val files = queued.pending()
            if (files.isEmpty()) return@withContext true
            val events = JSONArray()
            // Files that cannot be parsed are deleted, so they cannot block later batches.
            val used = files.mapNotNull { file -> runCatching { events.put(JSONObject(file.readText())); file }.getOrElse { file.delete(); null } }
            // This goes to the next iteration, which re-reads the pending files.
            if (used.isEmpty()) return@repeat
            val connection = URL("${AppConfig.API_BASE_URL}/api/v1/technical-events").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"; connection.connectTimeout = 15_000; connection.readTimeout = 15_000; connection.doOutput = true
                ApiClientVersion.apply(connection); connection.setRequestProperty("Authorization", "Bearer $token"); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(JSONObject().put("events", events).toString().toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // An auth rejection ends the call as done and leaves the events queued.
                if (status == 401 || status == 403) return@withContext true
                if (status !in 200..299) return@withContext false
                val body = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
                val payload = JSONObject(body)
                if (!payload.optBoolean("ok")) return@withContext false
                val accepted = payload.optJSONArray("accepted") ?: return@withContext false
                val acceptedIds = (0 until accepted.length()).map(accepted::optString).toSet()
                val sentIds = used.map { it.nameWithoutExtension }.toSet()
                // Only events confirmed by the server among those just sent leave the queue
                queued.acknowledge(acceptedIds intersect sentIds)
                // If nothing was accepted, the call reports failure instead of resending the same
                // batch in a loop.
                if (acceptedIds.isEmpty()) return@withContext false
            } finally {
                connection.disconnect()
            }
        }
        true
    }
}
