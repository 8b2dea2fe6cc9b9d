/*
 * Under one mutex and on the IO dispatcher, sync posts each queued update stored under
 * "pending:<key>:" in the "exercise_completion_v1" preferences, then GETs the workout's exercise
 * progress and rejects it if its planHash differs from the caller's. When the key's second
 * colon-separated part is today's date, each posted update stores a new random revision under
 * today's assessment key. assessmentRevision reads that revision and acknowledgeAssessment clears
 * it. AuthSession must still hold the same user throughout.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object ExerciseProgressSync {
    /**
     * Serializes whole syncs within the process, so two calls cannot post the same pending entries
     * at once.
     */
    private val mutex = Mutex()

    /**
     * The key changes at local midnight: user 7 maps to "assessment:7:" plus today's ISO date, so
     * an earlier day's revision is no longer read.
     */
    fun assessmentKey(userId: Long): String = "assessment:$userId:${LocalDate.now()}"
    fun assessmentRevision(context: Context, userId: Long): String? =
        context.getSharedPreferences("exercise_completion_v1", Context.MODE_PRIVATE).getString(assessmentKey(userId), null)

    fun acknowledgeAssessment(context: Context, userId: Long, revision: String) {
        val preferences = context.getSharedPreferences("exercise_completion_v1", Context.MODE_PRIVATE)
        val key = assessmentKey(userId)
        // Removes the entry only if it still equals the revision the caller saw, so a newer
        // revision written by a later sync survives.
        if (preferences.getString(key, null) == revision) preferences.edit().remove(key).apply()
    }

    suspend fun sync(context: Context, userId: Long, workoutId: Long, key: String, hash: String): JSONObject = mutex.withLock {
        withContext(Dispatchers.IO) {
            check(AuthSession.user?.id == userId) { "Account changed" }
            val token = checkNotNull(AuthSession.accessToken)
            val prefs = context.getSharedPreferences("exercise_completion_v1", Context.MODE_PRIVATE)
            // Send queued updates for this key before fetching the current state.
            prefs.all.filterKeys { it.startsWith("pending:$key:") }.mapValues { it.value as String }.forEach { (name, value) ->
                check(AuthSession.user?.id == userId) { "Account changed" }
                request(workoutId, token, value)
                if (key.split(':').getOrNull(1) == LocalDate.now().toString()) {
                    prefs.edit().putString(assessmentKey(userId), UUID.randomUUID().toString()).commit()
                }
                // Deleted only if unchanged during the request, so a value re-queued under the
                // same name is kept for the next sync.
                if (prefs.getString(name, null) == value) prefs.edit().remove(name).commit()
            }
            // A planHash mismatch throws only after the pending updates have been posted and
            // removed.
            request(workoutId, token, null).also { check(it.getString("planHash") == hash) { "Plan changed" } }
        }
    }

    private fun request(workoutId: Long, token: String, body: String?): JSONObject {
        val connection = URL("${AppConfig.API_BASE_URL}/api/v1/training-plan/workout/$workoutId/exercise-progress").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // A non-2xx status throws before sync removes the entry, so that update stays queued.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
