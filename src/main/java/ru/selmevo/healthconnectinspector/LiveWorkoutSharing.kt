/*
 * Keeps one local share row per guided workout session for live workout sharing, and uploads it
 * with the phone's route points to the live workout API. The rows are JSON in SharedPreferences,
 * keyed by user and a fingerprint of the session key and start time, and each has an append-only
 * route file. prepare creates the row and copies the existing route, recordPoint appends new
 * points, and tick and attach rewrite the metadata. send uploads route chunks, POST first and PUT
 * after that, and advances offset and sequence. A per-key WorkManager job retries uploads, and
 * resume reschedules rows or drops expired ones.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.SyncDiagnostics

object LiveWorkoutSharing {
    /**
     * Guards the preference rows, route file appends and the attempts map; every read-modify-write
     * of a row happens under it.
     */
    private val lock = Any()
    /**
     * Lets only one send run at a time across all keys, so two uploads never advance the same
     * offset and sequence from the same snapshot.
     */
    private val sender = Mutex()
    /**
     * SupervisorJob keeps one failed background send from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the elapsedRealtime of the last tick per share key; it lives in memory, so the
     * throttle starts over after a process restart.
     */
    private val attempts = mutableMapOf<String, Long>()

    private fun prefs(c: Context) = c.applicationContext
        .getSharedPreferences("workout_live_sharing_v1", Context.MODE_PRIVATE)

    /**
     * Truncating the start to seconds makes "…:12.345Z" and "…:12Z" give the same key, and the
     * "user:" prefix lets resume select one user's rows.
     */
    private fun key(user: Long, sessionKey: String, start: String) =
        "$user:${PlanExerciseSteps.fingerprint("$sessionKey|${Instant.parse(start).truncatedTo(ChronoUnit.SECONDS)}")}"

    private fun key(s: GuidedWorkoutSession) = key(s.user, s.key, s.startedAt)

    /**
     * Requires a validated network, not just a connected one, so enable fails fast without a
     * working connection.
     */
    fun online(c: Context): Boolean {
        val m = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = m.getNetworkCapabilities(m.activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    private fun load(c: Context, key: String): JSONObject? =
        prefs(c).getString(key, null)?.let(::JSONObject)

    private fun write(c: Context, key: String, row: JSONObject) {
        // commit is synchronous, and check turns a failed write into an IllegalStateException.
        check(prefs(c).edit().putString(key, row.toString()).commit())
    }

    private fun routeFile(c: Context, k: String) =
        File(c.noBackupFilesDir, "live-route-${
            PlanExerciseSteps.fingerprint(k)
        }.jsonl")

    /**
     * Does nothing if the session has no alias or its row has ended; the line is appended exactly
     * as given, with no separator added.
     */
    fun recordPoint(c: Context, sessionKey: String, line: String) {
        synchronized(lock) {
            // The "route:" alias maps a session key to its active share row.
            val k = prefs(c).getString("route:${PlanExerciseSteps.fingerprint(sessionKey)}", null)
                ?: return
            load(c, k)?.takeIf { !it.getJSONObject("metadata").has("endedMs") } ?: return
            routeFile(c, k).appendText(line)
        }
    }

    /**
     * Builds the metadata snapshot from scratch on each call. For example, 90,500 timed ms becomes
     * durationSeconds 90.5. distanceM stays JSON null unless some stage has GPS samples.
     */
    private fun metadata(s: GuidedWorkoutSession, ended: Boolean = false) = JSONObject()
        .put("startedMs", Instant.parse(
            s.startedAt
        )
            .truncatedTo(ChronoUnit.SECONDS).toEpochMilli())
        .put(
            "sport",
            s.workout.type
        )
        .put("title", s.workout.title.take(160))
        .put("snapshotMs", System.currentTimeMillis())
        .put("durationSeconds", s.clock.timedMillis() / 1000.0)
        .put(
            "distanceM",
            s.stageJournal.stages.values.takeIf { it.any { m -> m.gpsSamples > 0 } }
                ?.sumOf { it.meters } ?: JSONObject.NULL
        )
        .put("paused", s.clock.paused)
        .also { metadata ->
            s.phoneRoute.latestPoint()?.let { metadata.put("current", it) }
            // A recorded session end wins; otherwise a finishing tick stamps the current time.
            if (s.endedAt.isNotBlank()) metadata.put("endedMs", Instant.parse(s.endedAt).toEpochMilli())
            else if (ended) metadata.put("endedMs", System.currentTimeMillis())
        }

    /**
     * Sends at most one chunk inline, so the link comes back quickly; the remaining points go
     * through the scheduled worker.
     */
    suspend fun enable(c: Context, s: GuidedWorkoutSession): String {
        check(online(c))
        check(!s.clock.finished && !s.clock.discarded)
        check(AuthSession.user?.id == s.user)
        val k = prepare(c, s)
        try {
            withContext(Dispatchers.IO) { send(c, k, maxChunks = 1) }
        } catch (e: Throwable) {
            // Schedules before rethrowing, so the worker still retries the upload after an inline
            // failure.
            schedule(c, k)
            throw e
        }
        schedule(c, k)
        val row = synchronized(lock) { load(c, k) } ?: error("Missing share")
        // created is set only after the server acknowledges a request, so a returned link always
        // points at an existing share.
        check(row.optBoolean("created"))
        return "${AppConfig.API_BASE_URL}/live/${row.getString("shareToken")}"
    }

    /**
     * Reuses an existing row, so clientId and shareToken stay the same across repeated enables.
     * The lock order is phoneRoute, then lock.
     */
    internal fun prepare(c: Context, s: GuidedWorkoutSession): String {
        val k = key(s)
        synchronized(s.phoneRoute) {
            synchronized(lock) {
                val row = load(c, k) ?: JSONObject()
                    .put("user", s.user)
                    .put("sessionKey", s.key)
                    .put("clientId", UUID.randomUUID().toString())
                    .put("shareToken", LiveWorkoutPolicy.newToken())
                    .put("offset", 0)
                    .put("sequence", 0)
                    .put("created", false)
                // The route is copied only when no row exists yet, so a second prepare does not
                // duplicate points already in the file.
                if (!prefs(c).contains(k)) s.phoneRoute.copyForSharing(routeFile(c, k))
                write(c, k, row.put("metadata", metadata(s)))
                // Points the session's alias at this row, so recordPoint appends to it from now
                // on.
                check(
                    prefs(c).edit()
                        .putString("route:${PlanExerciseSteps.fingerprint(s.key)}", k).commit()
                )
            }
        }
        return k
    }

    /**
     * Returns the key's last tick time, or null if none was recorded.
     */
    internal fun removeLocal(c: Context, k: String): Long? = synchronized(lock) {
        val row = load(c, k)
        val aliasKey = row?.let { "route:${PlanExerciseSteps.fingerprint(it.optString("sessionKey"))}" }
        val edit = prefs(c).edit().remove(k)
        // The alias is removed only if it still points at k, so a newer row for the same session
        // key keeps receiving points.
        if (aliasKey != null && prefs(c).getString(aliasKey, null) == k) edit.remove(aliasKey)
        edit.commit()
        routeFile(c, k).delete()
        attempts.remove(k)
    }

    /**
     * Refreshes the stored metadata and starts a background send; it does nothing for sessions
     * that were never shared.
     */
    fun tick(
        c: Context,
        s: GuidedWorkoutSession,
        force: Boolean = false,
        finish: Boolean = false
    ) {
        val k = key(s)
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            if (!prefs(c).contains(k)) return
            // Unforced updates are throttled to one per 30 seconds.
            if (!force && now - (attempts[k] ?: -30_000L) < 30_000L) return
            attempts[k] = now
            val row = load(c, k) ?: return
            val old = row.optJSONObject("metadata")
            // Once a row has ended, ordinary ticks cannot overwrite it with a live snapshot unless
            // the clock reports the session finished.
            if (old?.has("endedMs") == true && !finish && !s.clock.finished) return
            write(c, k, row.put("metadata", metadata(s, finish).also {
                // Carries over the exerciseId set by attach, since the metadata is rebuilt without
                // it.
                if (old?.has("exerciseId") == true) it.put("exerciseId", old.getLong("exerciseId"))
            }))
        }
        // Only forced or finishing ticks get a retried job; ordinary ticks rely on the
        // fire-and-forget send.
        if (force || finish) schedule(c, k)
        scope.launch { runCatching { send(c, k) } }
    }

    /**
     * Links the share to a saved exercise id and pushes the change; it does nothing if the share
     * row is gone.
     */
    fun attach(c: Context, user: Long, sessionKey: String, start: String, exercise: Long) {
        val k = key(user, sessionKey, start)
        synchronized(lock) {
            val row = load(c, k) ?: return
            write(c, k, row.put(
                "metadata",
                row.getJSONObject("metadata").put("exerciseId", exercise)
            ))
        }
        schedule(c, k)
        scope.launch { runCatching { send(c, k) } }
    }

    /**
     * One unique chain per key. APPEND_OR_REPLACE queues after pending work, or replaces a chain
     * that failed or was cancelled. Retries back off exponentially from 10 seconds.
     */
    private fun schedule(c: Context, k: String) {
        WorkManager.getInstance(c).enqueueUniqueWork(
            "live-workout-$k",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<LiveWorkoutShareWorker>()
                .setInputData(Data.Builder().putString("key", k).build())
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            NetworkType.CONNECTED
                        )
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10,
                    TimeUnit.SECONDS
                )
                .build()
        )
    }

    /**
     * Runs over the signed-in user's rows only. Expired rows are deleted, and the rest get a job
     * so unfinished uploads continue.
     */
    fun resume(c: Context) {
        val user = AuthSession.user?.id ?: return
        synchronized(lock) {
            prefs(c).all.keys.filter { it.startsWith("$user:") }.forEach { k ->
                val row = load(c, k) ?: return@forEach
                val m = row.getJSONObject("metadata")
                val expiry = LiveWorkoutPolicy.expiry(
                    m.getLong("startedMs"),
                    if (m.has("endedMs")) m.optLong("endedMs") else null
                )
                if (System.currentTimeMillis() >= expiry) removeLocal(c, k) else schedule(c, k)
            }
        }
    }

    /**
     * Uploads up to maxChunks chunks of 1000 points each. It returns true when everything is sent
     * or there is nothing to do (row gone, different user, expired), and false when it hits
     * maxChunks with points still left. transport replaces the HTTP call.
     */
    internal suspend fun send(
        c: Context,
        k: String,
        maxChunks: Int = 6,
        transport: (suspend (method: String, path: String, body: JSONObject) -> JSONObject)? = null,
    ): Boolean = sender.withLock {
        repeat(maxChunks) {
            val row = synchronized(lock) { load(c, k) } ?: return true
            val owner = row.getLong("user")
            if (AuthSession.user?.id != owner) return true
            val m = row.getJSONObject("metadata")
            if (System.currentTimeMillis() >= LiveWorkoutPolicy.expiry(
                    m.getLong("startedMs"), if (m.has("endedMs")) m.optLong("endedMs") else null
                )
            ) {
                removeLocal(c, k)
                return true
            }
            val chunk = PhoneWorkoutRoute(c, row.getString("sessionKey"), routeFile(c, k))
                .chunk(row.optLong("offset"), 1000)
            val body = JSONObject(m.toString())
                .put("clientId", row.getString("clientId"))
                .put("firstSequence", row.optInt("sequence") + 1)
                .put("points", chunk.points)
            val created = row.optBoolean("created")
            // The share token is only sent when the share is first created.
            if (!created) body.put("shareToken", row.getString("shareToken"))
            SyncDiagnostics.event(
                c,
                "live.request",
                "points=${chunk.points.length()}; after=${row.optInt("sequence")}; final=${m.has("endedMs")}"
            )
            val response = try {
                transport?.invoke(
                    if (created) "PUT" else "POST",
                    if (created) "/api/v1/workout-live/${row.getString("clientId")}"
                    else "/api/v1/workout-live",
                    body
                ) ?: post(c, if (created) "PUT" else "POST", if (created) "/api/v1/workout-live/${row.getString("clientId")}" else "/api/v1/workout-live", body)
            } catch (e: Exception) {
                SyncDiagnostics.event(c, "live.failure", error = e)
                throw e
            }
            // Checks the owner again after the request, so an acknowledgement that arrives after a
            // user change is not recorded.
            check(response.optBoolean("ok") && AuthSession.user?.id == owner)
            SyncDiagnostics.event(
                c,
                "live.ack",
                "points=${response.optInt("pointCount")}; final=${response.optBoolean("ended")}"
            )
            synchronized(lock) {
                // Reloads the row so metadata written by tick or attach during the request is
                // kept; only created, offset and sequence are overwritten.
                val current = load(c, k) ?: return true
                write(
                    c,
                    k,
                    current.put("created", true).put("offset", chunk.nextOffset)
                        .put("sequence", row.optInt("sequence") + chunk.points.length())
                )
            }
            if (!chunk.more) return true
        }
        return false
    }

    /**
     * Throws when no access token is available or the status is outside 200–299. Connection
     * timeouts are 10 seconds to connect and 20 seconds to read.
     */
    private suspend fun post(
        c: Context,
        method: String,
        path: String,
        body: JSONObject
    ): JSONObject = withContext(Dispatchers.IO) {
        val token = AuthSession.accessToken ?: error("Sign in required")
        val connection = URL("${AppConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            ApiClientVersion.apply(connection)
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode !in 200..299) error("Live workout HTTP ${connection.responseCode}")
            JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
