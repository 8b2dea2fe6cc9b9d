/*
 * Posts a free-text manual activity entry as JSON to the chat message endpoint and maps the reply
 * into a ManualActivityResponse. The blocking HTTP work runs on the IO dispatcher. The body is
 * written before the status code is read, and the connection is disconnected in finally on every
 * path. A non-2xx status ends in a thrown ApiFailure instead of a result.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig

class ChatApiClient {
    suspend fun sendManualActivity(text: String): ManualActivityResponse =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                // conversationId is sent as an explicit JSON null rather than left out.
                put("conversationId", JSONObject.NULL)
                put("message", text)
                put("messageType", "manual_activity")
            }
            val connection = URL("${AppConfig.API_BASE_URL}/api/v1/chat/message").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            // Connecting is capped at 15 s, while waiting for the reply may take up to 90 s.
            connection.readTimeout = 90000

            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            ApiClientVersion.apply(connection)

            try {
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                // A missing stream gives an empty string, which on a 2xx reply makes JSONObject
                // throw a JSONException.
                val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
                if (code !in 200..299) throw ApiFailure.from(connection, code)

                val root = JSONObject(responseText)
                val ai = root.optJSONObject("ai")
                val data = ai?.optJSONObject("data")
                // Missing fields degrade: saved becomes false, and aiStatus becomes "unknown" only
                // when the ai object is absent (an ai object without status gives ""). A blank
                // summary becomes null.
                ManualActivityResponse(
                    saved = root.optBoolean("ok", false),
                    aiStatus = ai?.optString("status") ?: "unknown",
                    summary = data?.optString("summary")?.takeIf { it.isNotBlank() },
                    durationMinutes = data?.nullableInt("duration_minutes"),
                    rpe = data?.nullableInt("rpe"),
                    physicalLoad = data?.nullableInt("physical_load"),
                    mentalLoad = data?.nullableInt("mental_load")
                )
            } finally {
                connection.disconnect()
            }
        }

    /**
     * optInt alone returns 0 for absent or null keys, so checking has and isNull first keeps those
     * cases null.
     */
    private fun JSONObject.nullableInt(name: String): Int? =
        if (has(name) && !isNull(name)) optInt(name) else null
}
