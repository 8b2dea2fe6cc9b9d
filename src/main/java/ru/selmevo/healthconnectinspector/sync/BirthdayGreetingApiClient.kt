/*
 * Fetches a birthday greeting from the backend with one authenticated GET and returns it trimmed.
 * Any non-2xx reply becomes an IllegalStateException carrying the server's error text or a fixed
 * fallback message.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.AppConfig

class BirthdayGreetingApiClient {
    fun greeting(): String {
        val connection = URL("${AppConfig.API_BASE_URL}/api/v1/notifications/birthday-greeting")
            .openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 90_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            ApiClientVersion.apply(connection)
            // The error stream is read for failed replies so the server's JSON error can be
            // surfaced; a missing stream yields an empty JSON object.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } } ?: "{}"
            val json = JSONObject(body)
            check(connection.responseCode in 200..299) {
                json.optString("error", "Не удалось получить поздравление")
            }
            // A successful reply without a greeting field makes getString throw a JSONException.
            json.getString("greeting").trim()
        } finally {
            connection.disconnect()
        }
    }
}
