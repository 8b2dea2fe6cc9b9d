/*
 * Uploads JSON health payloads to the sync server as authenticated HTTP POSTs, and logs request,
 * response, acknowledgement and failure events through SyncDiagnostics when a Context is given.
 * Both public methods go through postJson, which checks several times that the signed-in user
 * still matches the expected owner before it connects, writes and reads. A status outside 2xx
 * raises SyncHttpException, and a body without ok=true raises SyncAcknowledgementException. Batch
 * responses also update sampleChangesVersion, which is saved to the health_sync_protocol
 * preferences so that a new instance starts from the stored value.
 */
package ru.selmevo.healthconnectinspector.sync

import ru.selmevo.healthconnectinspector.AppConfig
import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AuthSession

class FitMeApiClient(private val context: Context? = null) {
    /**
     * Starts at 0 when there is no Context or no saved value; after that, only an acknowledged
     * batch upload changes it.
     */
    var sampleChangesVersion = context?.getSharedPreferences("health_sync_protocol", Context.MODE_PRIVATE)
        ?.getInt("sample_changes_version", 0)
        ?: 0
        private set

    /**
     * By default the owner is whoever is signed in at call time; an explicit id makes the upload
     * fail if a different account is signed in by then.
     */
    suspend fun postSync(payloadJson: String, owner: Long? = AuthSession.user?.id): String =
        postJson("${AppConfig.API_BASE_URL}/api/v1/sync/batch", payloadJson, 60_000, owner)

    /**
     * Passes no owner, so postJson takes the current user id at call time.
     */
    suspend fun postDailyAggregates(payloadJson: String): String =
        postJson("${AppConfig.API_BASE_URL}/api/v1/sync/daily-aggregates", payloadJson, readTimeoutMs = 60_000)

    private suspend fun postJson(
        url: String,
        json: String,
        readTimeoutMs: Int,
        expectedUserId: Long? = AuthSession.user?.id
    ): String {
        // This account check repeats at each boundary where the session could change: before and
        // after switching to IO, before each connection attempt, and before writing. Any mismatch
        // throws IllegalStateException.
        check(AuthSession.user?.id == expectedUserId) { "Account changed before health upload" }
        val session = AuthSession.diagnosticSession()
        // If the session is null and expectedUserId is also null, this check passes and
        // checkNotNull on the next line throws instead.
        check(session?.first?.id == expectedUserId) { "Account changed before health upload" }
        val token = checkNotNull(session).second
        return withContext(Dispatchers.IO) {
            check(AuthSession.user?.id == expectedUserId) { "Account changed before health upload" }
            val start = SyncDiagnostics.now()
            // Keeps only the path, e.g. "/api/v1/sync/batch", for logging and for the batch match
            // below.
            val endpoint = URL(url).path
            context?.let { SyncDiagnostics.event(it, "server.request", "$endpoint; bytes=${json.toByteArray(Charsets.UTF_8).size}") }
            val connection = try {
                // The block can run more than once, so the account check sits inside it. A failed
                // connect is disconnected before the error is rethrown.
                ConnectionRetry.open {
                    check(AuthSession.user?.id == expectedUserId) { "Account changed before health upload" }
                    (URL(url).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 15_000
                        // This short timeout covers only the connect phase; it is replaced by
                        // readTimeoutMs (60 s for both callers) before the body is sent.
                        readTimeout = 15_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("Connection", "keep-alive")
                        ApiClientVersion.apply(this)
                        try {
                            connect()
                        } catch (error: Exception) {
                            disconnect()
                            throw error
                        }
                    }
                }
            } catch (error: Exception) {
                context?.let { SyncDiagnostics.event(it, "server.failure", "$endpoint; ms=${SyncDiagnostics.now() - start}", error) }
                throw error
            }
            try {
                check(AuthSession.user?.id == expectedUserId) { "Account changed before health upload" }
                // Stops a cancelled sync before any payload bytes are sent.
                coroutineContext.ensureActive()
                connection.readTimeout = readTimeoutMs
                connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                context?.let {
                    SyncDiagnostics.event(
                        it,
                        "server.response",
                        "$endpoint; HTTP=$status; ms=${SyncDiagnostics.now() - start}"
                    )
                }
                // errorStream can be null, and orEmpty then turns the body into "".
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val result = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (status !in 200..299) {
                    // The status goes on the exception, and the parsed server failure is attached
                    // as its cause.
                    throw SyncHttpException(status).apply {
                        initCause(ApiFailure.from(connection, status))
                    }
                }
                // A 2xx response still fails if the body does not parse or lacks a true "ok".
                val response = runCatching { JSONObject(result) }.getOrNull()
                if (response == null || !response.optBoolean("ok", false)) {
                    throw SyncAcknowledgementException()
                }
                if (endpoint == "/api/v1/sync/batch") {
                    // If the field is missing, the version resets to 0.
                    sampleChangesVersion = response.optInt("sampleChangesVersion", 0)
                    context
                        ?.getSharedPreferences("health_sync_protocol", Context.MODE_PRIVATE)
                        ?.edit()
                        ?.putInt("sample_changes_version", sampleChangesVersion)
                        ?.apply()
                }
                // Only numeric counts are logged; for {"weights":3,"sleepSessions":"x"} the
                // summary is "weights=3".
                val counts = response.optJSONObject("counts")
                val summary = listOf(
                    "exerciseSessions",
                    "sleepSessions",
                    "restingHeartRate",
                    "heartRateSamples",
                    "speedSamples",
                    "activityIntervals",
                    "weights"
                ).filter { counts?.opt(it) is Number }
                    .joinToString(",") { "$it=${counts?.optInt(it)}" }
                context?.let { SyncDiagnostics.event(it, "server.ack", "$endpoint; $summary") }
                result
            } catch (error: Exception) {
                context?.let { SyncDiagnostics.event(it, "server.failure", "$endpoint; ms=${SyncDiagnostics.now() - start}", error) }
                throw error
            } finally {
                // Runs on success and on every failure after the connection opened.
                connection.disconnect()
            }
        }
    }
}
