/*
 * Sends a PUT with a one-field JSON body to set or clear a workout's user-chosen type, and returns
 * the server's JSON reply. The call runs on Dispatchers.IO, and disconnect runs in finally once
 * the body has started to be written.
 */
package ru.selmevo.healthconnectinspector.sync

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig

/**
 * Client for editing a completed workout.
 */
class WorkoutEditApiClient {

    /**
     * Sets the user's own name of the workout; null clears it, so the detected type shows again.
     */
    suspend fun updateUserType(exerciseId: Long, userType: String?): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL("${AppConfig.API_BASE_URL}/api/v1/workout/$exerciseId/type").openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/json")
        ApiClientVersion.apply(conn)
        try {
            // A null userType is sent as JSONObject.NULL, so the body is {"userType":null}.
            // Passing a plain null to put would remove the key instead of sending it.
            conn.outputStream.use { it.write(JSONObject().put("userType", userType ?: JSONObject.NULL).toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null for an error status; the empty-string fallback keeps body
            // non-null.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) throw ApiFailure.from(conn, code)
            // An empty or non-object 2xx body makes this constructor throw JSONException to the
            // caller.
            JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }
}
