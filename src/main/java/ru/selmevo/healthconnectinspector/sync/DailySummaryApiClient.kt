/*
 * Requests and reads today's daily summary from the backend over HttpURLConnection and turns the
 * JSON replies into DailySummaryResponse. generateToday builds a RequestKey from the signed-in
 * user, token, date and options, passes the POST to the shared requests object under that key, and
 * wraps the HTTP call in SummaryBusyRetry.run. It compares the current session with the captured
 * user id and token before and after the call, and throws if either changed. getLatestToday sends
 * a GET and uses structured_data when it can, otherwise the flat summary columns. Both paths go
 * through the private request helper, which throws ApiFailure for any non-2xx reply.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig
import ru.selmevo.healthconnectinspector.AppLanguage
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.RemoteDiagnostics

class DailySummaryApiClient {
    suspend fun generateToday(
        summaryType: String = "on_demand",
        analysisTone: String = "optimistic",
        requestTrigger: String = "manual",
    ): DailySummaryResponse = withContext(Dispatchers.IO) {
        val session = AuthSession.diagnosticSession() ?: throw IOException("Not signed in")
        val user = session.first.id
        val token = session.second
        // LocalDate.now() and AppLanguage.requestCode() are part of the key, so a call on another
        // day or in another language gets a separate key; requestTrigger is not, so calls that
        // differ only in trigger share one key.
        val key = RequestKey(user, token, LocalDate.now(), summaryType, analysisTone, AppLanguage.requestCode())
        requests.run(key) {
            val current = AuthSession.diagnosticSession()
            // The session is read again because the block may run later than the capture above; a
            // sign-out or token change makes check throw IllegalStateException.
            check(current?.first?.id == user && current.second == token) { "Account changed before assessment" }
            val payload = JSONObject().apply {
                put("summaryType", summaryType)
                put("analysisTone", analysisTone)
                put("requestTrigger", requestTrigger)
            }
            // onBusyExhausted reports its argument to RemoteDiagnostics under "http.failure"; the
            // session check inside the block repeats every time the block is invoked.
            val response = JSONObject(SummaryBusyRetry.run(onBusyExhausted = { RemoteDiagnostics.record("http.failure", it) }) {
                val latest = AuthSession.diagnosticSession()
                check(latest?.first?.id == user && latest.second == token) { "Account changed before assessment" }
                request(
                    method = "POST",
                    path = "/api/v1/summary/today",
                    body = payload.toString(),
                    bearer = token,
                )
            })
            val summary = response.getJSONObject("summary")
            val finished = AuthSession.diagnosticSession()
            check(finished?.first?.id == user && finished.second == token) { "Account changed during assessment" }
            parseSummary(summary)
        }.also {
            // The session is checked once more after run returns, so a result is returned only
            // while the same user and token are still signed in.
            val finished = AuthSession.diagnosticSession()
            check(finished?.first?.id == user && finished.second == token) { "Account changed during assessment" }
        }
    }

    suspend fun getLatestToday(): DailySummaryResponse? = withContext(Dispatchers.IO) {
        val response = JSONObject(request("GET", "/api/v1/summary/today", null))
        // A missing key and a JSON null both mean that no summary exists yet.
        if (!response.has("summary") || response.isNull("summary")) return@withContext null
        val summary = response.getJSONObject("summary")
        // structured_data may arrive either as a nested object or as a JSON string; a blank
        // string, the literal "null" or an unparsable string gives null, and the flat columns
        // below are used.
        val structured = summary
            .optJSONObject("structured_data")
            ?: summary
                .optString("structured_data")
                .takeUnless { it.isBlank() || it == "null" }
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (structured != null) return@withContext parseSummary(structured)
        // The flat columns use summary_text and recommendation_text rather than the keys
        // parseSummary reads, and they carry no flags.
        DailySummaryResponse(
            overallLoad = summary.optInt("overall_load"),
            physicalLoad = summary.optInt("physical_load"),
            mentalLoad = summary.optInt("mental_load"),
            recoveryScore = summary.takeIf { it.has("recovery_score") && !it.isNull("recovery_score") }?.optInt("recovery_score"),
            summary = summary.optString("summary_text"),
            recommendation = summary.optString("recommendation_text"),
            flags = emptyList(),
            confidence = summary.optDouble("confidence", 0.0),
        )
    }

    private fun parseSummary(json: JSONObject): DailySummaryResponse {
        val flags = json.optJSONArray("flags") ?: JSONArray()
        val parsedFlags = mutableListOf<String>()
        // Blank flag entries are dropped, so ["low_sleep", ""] yields one flag.
        for (index in 0 until flags.length()) flags.optString(index).takeIf { it.isNotBlank() }?.let(parsedFlags::add)
        // Missing load fields become 0 through optInt and confidence defaults to 0.0, but
        // recoveryScore stays null when the field is absent or JSON null.
        return DailySummaryResponse(
            overallLoad = json.optInt("overall_load"),
            physicalLoad = json.optInt("physical_load"),
            mentalLoad = json.optInt("mental_load"),
            recoveryScore = json.takeIf { it.has("recovery_score") && !it.isNull("recovery_score") }?.optInt("recovery_score"),
            summary = json.optString("summary"),
            recommendation = json.optString("recommendation"),
            flags = parsedFlags,
            confidence = json.optDouble("confidence", 0.0),
        )
    }

    /**
     * getLatestToday passes no bearer, so it authenticates with AppConfig.API_TOKEN, the session's
     * token at the time of the request, rather than one captured when the call began.
     */
    private fun request(method: String, path: String, body: String?, bearer: String = AppConfig.API_TOKEN): String {
        val connection = (URL("${AppConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            // The read timeout is 120 s, well above the 15 s connect timeout.
            readTimeout = 120_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $bearer")
            setRequestProperty("Connection", "keep-alive")
            ApiClientVersion.apply(this)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            body?.let { payload -> connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) } }
            val code = connection.responseCode
            // Non-2xx bodies are read from errorStream, which can be null; orEmpty turns that case
            // into an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // A 409 on a POST is raised with the X-Request-ID header (empty if absent) instead
                // of going through ApiFailure.from.
                if (code == 409 && method == "POST") throw ApiFailure(code, path, connection.getHeaderField("X-Request-ID").orEmpty())
                throw ApiFailure.from(connection, code)
            }
            return response
        } finally {
            // disconnect runs after a success and after every thrown failure.
            connection.disconnect()
        }
    }

    private data class RequestKey(
        val user: Long,
        val token: String,
        val date: LocalDate,
        val type: String,
        val tone: String,
        val language: String,
    )

    companion object {
        /**
         * Because it lives in the companion, one holder is shared by every DailySummaryApiClient
         * instance; SupervisorJob keeps a failed child from cancelling the whole scope.
         */
        private val requests = InFlightRequests<RequestKey, DailySummaryResponse>(CoroutineScope(SupervisorJob() + Dispatchers.IO))
    }
}
