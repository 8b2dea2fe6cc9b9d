/*
 * Uploads a Strava archive in two kinds of POST. uploadBytes wraps activities.csv in a hand-built
 * multipart body and maps the reply's counts into a StravaImportResult. uploadFile sends each
 * per-workout file as raw bytes, with its archive path in the query string. Both go through post,
 * which runs on the IO dispatcher, sends the bearer token and content type, and returns the parsed
 * JSON object or throws.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.ContentResolver
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig

/** Strava archive import: activities.csv first, then the archive's per-workout files. */
class StravaImportApiClient(private val contentResolver: ContentResolver) {
    /** Sends activities.csv as a multipart file; the server adds the workouts it has not seen. */
    suspend fun uploadBytes(bytes: ByteArray, name: String): StravaImportResult {
        // The same boundary string delimits the part in the body and is announced in the
        // Content-Type passed to post, so the two must stay identical.
        val boundary = "SelfTrainee${System.nanoTime()}"
        // The layout is: opening delimiter, part headers, a blank line (CRLF CRLF), the raw file
        // bytes, then the closing delimiter ending in a double dash.
        val body = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: text/csv\r\n\r\n".toByteArray() +
            bytes + "\r\n--$boundary--\r\n".toByteArray()
        val json = post("${AppConfig.API_BASE_URL}/api/v1/strava/import", body, "multipart/form-data; boundary=$boundary")
        // optInt turns a missing count into 0. For the dates, a missing key gives an empty string,
        // and a JSON null can come back as the text null, so both become Kotlin null.
        return StravaImportResult(
            totalRows = json.optInt("totalRows"),
            imported = json.optInt("imported"),
            skippedDuplicates = json.optInt("skippedDuplicates"),
            invalidRows = json.optInt("invalidRows"),
            earliestImportedAt = json.optString("earliestImportedAt").takeIf { it.isNotBlank() && it != "null" },
            latestImportedAt = json.optString("latestImportedAt").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Sends one detail file under its archive path (activities/123.gpx.gz); true when the server
     * matched it to an imported workout.
     */
    suspend fun uploadFile(name: String, bytes: ByteArray): Boolean =
        post("${AppConfig.API_BASE_URL}/api/v1/strava/files?name=${URLEncoder.encode(name, "UTF-8")}", bytes, "application/octet-stream")
            .optBoolean("matched")

    /**
     * The body is fully read before the status is judged, and disconnect runs in finally once the
     * connection has been opened, including when a failure is thrown.
     */
    private suspend fun post(url: String, body: ByteArray, type: String): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            // A whole year of activities can take the server a while to read.
            connection.readTimeout = 120000
            // Headers are set before the body is written, because HttpURLConnection rejects
            // request properties once it has connected.
            connection.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", type)
            ApiClientVersion.apply(connection)
            // doOutput must be true before outputStream is requested. The use block closes the
            // stream, which completes the request before responseCode is read.
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
            val statusCode = connection.responseCode
            // Outside 2xx, inputStream throws, so errorStream is used instead. It can be null,
            // which leaves text null.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            if (statusCode !in 200..299) {
                throw ApiFailure.from(connection, statusCode)
            }
            // An empty or non-object success body makes the constructor throw. runCatching and the
            // elvis turn that into an IOException instead of a JSONException.
            runCatching { JSONObject(text.orEmpty()) }.getOrNull() ?: throw IOException("Invalid server response")
        } finally {
            connection.disconnect()
        }
    }
}
