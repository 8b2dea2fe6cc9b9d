/*
 * Asks the backend for a diet analysis with an authenticated POST whose body is an empty JSON
 * object, and returns the parsed JSON reply. The reply is parsed before the status is checked, but
 * the parse result only counts on success. A non-2xx status throws ApiFailure. A 2xx body that is
 * not a JSON object throws IOException.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig

class DietAnalysisApiClient {
    suspend fun analyze(): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL("${AppConfig.API_BASE_URL}/api/v1/diet-analysis").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            // Reads may wait up to 120000 ms, four times the 30000 ms used by the diagnostics
            // request.
            connection.readTimeout = 120000
            connection.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            ApiClientVersion.apply(connection)
            // doOutput must be set before outputStream is requested, and the write sends the "{}"
            // body.
            connection.doOutput = true
            connection.outputStream.use { output -> output.write("{}".toByteArray(Charsets.UTF_8)) }

            val statusCode = connection.responseCode
            // Error responses carry their body on the error stream
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // runCatching stops a malformed or empty body from throwing here, so the status check
            // or the IOException below reports it instead.
            val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
            if (statusCode !in 200..299) {
                throw ApiFailure.from(connection, statusCode)
            }
            json ?: throw IOException("Invalid server response")
        } finally {
            connection.disconnect()
        }
    }
}
