/*
 * Calls two per-exercise workout endpoints under AppConfig.API_BASE_URL and returns each response
 * body parsed as a JSONObject. visuals sends a GET, and analyze sends a POST with a JSON body.
 * Both attach the AppConfig bearer token and do their blocking I/O on Dispatchers.IO. Both also
 * turn a non-2xx status into the exception built by ApiFailure.from and disconnect in a finally
 * block.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig

/**
 * Client for the workout analysis endpoints.
 */
class WorkoutAnalysisApiClient {

    /**
     * Request the visuals for [exerciseId] and return the parsed JSON response.
     * Runs its blocking I/O in withContext(Dispatchers.IO).
     */
    suspend fun visuals(exerciseId: Long): JSONObject = withContext(Dispatchers.IO) {
        val url = URL("${AppConfig.API_BASE_URL}/api/v1/workout/$exerciseId/visuals")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Timeouts are in milliseconds: 15 s to connect and 60 s between reads.
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Connection", "keep-alive")
        try {
            // Reading responseCode sends the request and blocks until the status line arrives or a
            // timeout throws.
            val code = conn.responseCode
            // Non-2xx responses read errorStream, which may be null, so body falls back to an
            // empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.let { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192)
                    .use { it.readText() }
            } ?: ""

            if (code !in 200..299) {
                // ApiFailure.from receives only the connection and status, not the body read
                // above.
                throw ApiFailure.from(conn, code)
            }
            // A success body that is empty or not a JSON object makes JSONObject throw
            // JSONException.
            JSONObject(body)
        } finally {
            // Runs on success and on any thrown failure alike.
            conn.disconnect()
        }
    }

    /**
     * Run full analysis for [exerciseId] with the given [analysisTone] and
     * return the parsed JSON body.
     * Runs its blocking I/O in withContext(Dispatchers.IO).
     */
    suspend fun analyze(
        exerciseId: Long,
        analysisTone: String = "optimistic",
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = URL("${AppConfig.API_BASE_URL}/api/v1/workout/$exerciseId/analyze")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15_000
        // Analysis allows 120 s between reads, twice the allowance used by visuals.
        conn.readTimeout = 120_000
        // Without doOutput, HttpURLConnection refuses to open outputStream for the request body.
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/json")
        ApiClientVersion.apply(conn)

        // With the default tone the body is {"analysisTone":"optimistic"}.
        val payload = JSONObject().apply {
            put("analysisTone", analysisTone)
        }
        // The body is written and its stream closed before responseCode below sends the request
        // and waits for the reply.
        conn.outputStream.use { out ->
            out.write(payload.toString().toByteArray(Charsets.UTF_8))
        }

        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.let { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192)
                    .use { it.readText() }
            } ?: ""

            if (code !in 200..299) {
                throw ApiFailure.from(conn, code)
            }
            JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }
}
