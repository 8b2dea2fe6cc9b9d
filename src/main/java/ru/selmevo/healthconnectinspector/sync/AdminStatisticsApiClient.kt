/*
 * Fetches admin statistics with one authenticated GET request and maps the JSON reply into an
 * AdminStatisticsReport of registration counts, monthly AI usage and per-user rows. overview sends
 * the request, reads the body from the success or error stream, throws on a non-2xx status, and
 * then maps each section. The private JSONObject extensions return Kotlin null where a field is
 * missing or JSON null. The connection is closed in finally whether mapping succeeds or throws.
 */
package ru.selmevo.healthconnectinspector.sync

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.AppConfig

class AdminStatisticsApiClient {
    /**
     * Blocks the calling thread while it connects and reads, and returns a report only for a 2xx
     * status with all three sections present.
     */
    fun overview(): AdminStatisticsReport {
        val url = URL("${AppConfig.API_BASE_URL}/api/v1/admin/statistics")
        val connection = url.openConnection() as HttpURLConnection

        return try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            }
            // Reading responseCode sends the request; a status in 200..299 selects the body
            // stream, and anything else selects the error stream, which can be null.
            val statusCode = connection.responseCode
            val responseStream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // Only a null stream falls back to "{}"; otherwise the whole body is read into memory
            // before it is parsed.
            val response = responseStream?.bufferedReader()?.use { it.readText() } ?: "{}"
            // A body that is not a JSON object makes this throw JSONException before the status is
            // checked, even on error replies.
            val json = JSONObject(response)

            // error() throws IllegalStateException with the server's "error" field, or with the
            // fixed fallback text when that field is absent.
            if (connection.responseCode !in 200..299) {
                error(json.optString("error", "Ошибка админской статистики"))
            }

            // These three getters throw JSONException if their key is missing, while fields read
            // inside them with opt* default to 0, NaN for doubles, an empty string or false.
            val registrations = json.getJSONObject("registrations")
            val month = json.getJSONObject("month")
            val users = json.getJSONArray("users")
            AdminStatisticsReport(
                registrations = RegistrationStatistics(
                    total = registrations.optInt("total"),
                    today = registrations.optInt("today"),
                    last7Days = registrations.optInt("last7Days"),
                    last30Days = registrations.optInt("last30Days")
                ),
                month = AiMonthStatistics(
                    requests = month.optInt("requests"),
                    inputTokens = month.optLong("inputTokens"),
                    outputTokens = month.optLong("outputTokens"),
                    totalTokens = month.optLong("totalTokens"),
                    costUsd = month.optDouble("costUsd"),
                    unknownCostRequests = month.optInt("unknownCostRequests")
                ),
                users = List(users.length()) { index ->
                    val user = users.getJSONObject(index)
                    // Fields that may be JSON null go through the helpers below so they stay null
                    // instead of taking opt* defaults.
                    AdminUserStatistic(
                        email = user.optString("email"),
                        displayName = user.optString("displayName"),
                        registeredAt = user.optString("registeredAt"),
                        aiRequests = user.optInt("aiRequests"),
                        inputTokens = user.optLong("inputTokens"),
                        outputTokens = user.optLong("outputTokens"),
                        totalTokens = user.optLong("totalTokens"),
                        costUsd = user.optDouble("costUsd"),
                        monthlyTokenLimit = user.nullableLong("monthlyTokenLimit"),
                        tokenLimitUsedPercent = user.nullableDouble("tokenLimitUsedPercent"),
                        lastAiRequestAt = user.nullableString("lastAiRequestAt"),
                        workoutCount = user.optInt("workoutCount"),
                        healthConnected = user.optBoolean("healthConnected"),
                        stravaConnected = user.optBoolean("stravaConnected"),
                        lastAppOpenAt = user.nullableString("lastAppOpenAt"),
                        id = user.optLong("id"),
                        unknownCostRequests = user.optInt("unknownCostRequests")
                    )
                }
            )
        } finally {
            // Runs after both a normal return and a thrown exception.
            connection.disconnect()
        }
    }

    /**
     * isNull is true for a missing key or a JSON null; any other value that is not numeric still
     * yields 0.
     */
    private fun JSONObject.nullableLong(key: String): Long? =
        if (isNull(key)) null else optLong(key)

    /**
     * Same check as nullableLong, but a value that is not numeric yields NaN.
     */
    private fun JSONObject.nullableDouble(key: String): Double? =
        if (isNull(key)) null else optDouble(key)

    // Null or blank values are treated as missing
    private fun JSONObject.nullableString(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)
}
