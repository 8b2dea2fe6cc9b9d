/*
 * Sends one request to the food-diary endpoint on the IO dispatcher and returns the parsed JSON
 * body, or throws on a non-2xx status or a body that isn't a JSON object. When the token belongs
 * to the current session and a date is known, the result also updates the shared
 * NutritionDaySnapshots cache. A GET opens an observation before the network call and publishes
 * the response into it. Any other method invalidates that day's snapshot.
 */
package ru.selmevo.healthconnectinspector

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FoodDiaryApi {
    suspend fun request(
        method: String,
        token: String,
        body: JSONObject? = null,
        date: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // A user id is taken only when the passed token is the session's current token, so a
        // request made with another token never touches the cache.
        val observedUser = AuthSession.user?.id?.takeIf { AuthSession.accessToken == token }
        // A non-blank "date" in the body wins over the query date, because optString returns an
        // empty string for a missing key.
        val observedDate = body?.optString("date")?.takeIf(String::isNotBlank) ?: date
        val snapshotKey = if (observedUser != null && observedDate != null) {
            NutritionDayKey(observedUser, observedDate)
        } else null
        // Only a GET with a known user and date begins an observation; writes with a key are
        // handled by invalidation below.
        val observation = if (method == "GET" && snapshotKey != null) {
            NutritionDaySnapshots.cache.begin(snapshotKey)
        } else null
        // A null date sends no query string at all.
        val query = date?.let { "?date=$it" }.orEmpty()
        val connection = URL("${AppConfig.API_BASE_URL}/api/v1/food-diary$query")
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            // Writes get a 100-second read timeout, GETs 15 seconds.
            connection.readTimeout = if (method == "GET") 15_000 else 100_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            ApiClientVersion.apply(connection)
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val response = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            // An error body is read and parsed too, but text that isn't a JSON object becomes null
            // instead of throwing.
            val json = runCatching { JSONObject(response.orEmpty()) }.getOrNull()
            // The status check comes before the JSON check, so a failing call raises
            // FoodApiException even when its body was valid JSON.
            if (code !in 200..299) throw FoodApiException(code, "Не удалось выполнить запрос").apply {
                initCause(ApiFailure.from(connection, code))
            }
            val value = checkNotNull(json) { "Некорректный ответ сервера" }
            // Only touch the snapshot cache if the session is still the one the request started with.
            val current = AuthSession.user?.id == observedUser
                && AuthSession.accessToken == token
            if (observedUser != null && current) {
                if (observation != null) {
                    NutritionDaySnapshots.publish(observation, value)
                } else if (snapshotKey != null) {
                    NutritionDaySnapshots.cache.invalidate(snapshotKey)
                }
            }
            value
        } finally {
            connection.disconnect()
        }
    }
}
