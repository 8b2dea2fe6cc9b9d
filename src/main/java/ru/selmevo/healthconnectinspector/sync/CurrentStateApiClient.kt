/*
 * Fetches today's context JSON from the API and stamps it with the session user id (0 when nobody
 * is signed in), the local date and a request id from HealthDataUpdates. load pairs that context
 * with the latest daily summary. Every HTTP call goes through request, which performs a GET, reads
 * the body and turns any non-2xx status into an ApiHttpException.
 */
package ru.selmevo.healthconnectinspector.sync

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig
import ru.selmevo.healthconnectinspector.AuthSession

class CurrentStateApiClient {

    suspend fun loadContext(): JSONObject = withContext(Dispatchers.IO) {
        val user = AuthSession.user
        val userId = user?.id ?: 0L
        val day = LocalDate.now().toString()
        val requestId = HealthDataUpdates.nextRequest()

        JSONObject(get("/api/v1/context/today"))
            .put("_homeUser", userId)
            .put("_homeDay", day)
            .put("_homeRequest", requestId)
    }

    suspend fun load(): CurrentStateData = withContext(Dispatchers.IO) {
        CurrentStateData(
            context = loadContext(),
            latestSummary = runCatching {
                DailySummaryApiClient().getLatestToday()
            }.getOrNull()
        )
    }

    suspend fun health(): JSONObject = withContext(Dispatchers.IO) {
        // The public path sends no Authorization header.
        JSONObject(getPublic("/health"))
    }

    private fun get(path: String): String {
        return request(path = path, authorized = true)
    }

    private fun getPublic(path: String): String {
        return request(path = path, authorized = false)
    }

    private fun request(path: String, authorized: Boolean): String {
        val url = URL("${AppConfig.API_BASE_URL}$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            ApiClientVersion.apply(this)
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Connection", "keep-alive")
            if (authorized) {
                setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            }
        }

        try {
            val code = connection.responseCode

            // Non-2xx responses are read from errorStream, which can be null; the safe calls below
            // then leave the body empty.
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            if (code !in 200..299) {
                val cause = ApiFailure.from(connection, code)
                // The exception keeps the status, path and body, with the ApiFailure result
                // attached as its cause.
                throw ApiHttpException(code, path, body).apply {
                    initCause(cause)
                }
            }

            return body
        } finally {
            // Runs on both return and throw, so the connection is released either way.
            connection.disconnect()
        }
    }
}
