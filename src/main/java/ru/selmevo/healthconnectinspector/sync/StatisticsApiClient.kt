/*
 * Wraps the statistics HTTP API in typed calls: each public method builds a path, sends it through
 * request, and maps the JSON reply onto this package's data classes. Reads use GET and the one
 * write uses POST, chosen only by whether a payload is passed. Every call carries a bearer token
 * from AppConfig and blocks until the body is read. A non-2xx status or malformed body throws, so
 * callers get either a full result or an exception.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.AppConfig

class StatisticsApiClient {

    fun options(): StatisticsOptions {
        val json = get("/api/v1/statistics/options")
        val sports = json.getJSONArray("sports")
        return StatisticsOptions(
            available = json.optBoolean("available"),
            sports = (0 until sports.length()).map { sports.getString(it) },
        )
    }

    fun monthly(
        sport: String?,
        from: String,
        to: String,
        groupBy: String = "month",
    ): StatisticsReport {
        // A null sport is sent as an empty value, so the parameter is always present. The from, to
        // and groupBy values go into the query as given.
        val encodedSport = URLEncoder.encode(sport.orEmpty(), Charsets.UTF_8.name())
        val json = get(
            "/api/v1/statistics/monthly?sport=$encodedSport&from=$from&to=$to&group=$groupBy"
        )
        val months = json.getJSONArray("months")
        return StatisticsReport(
            months = (0 until months.length()).map { months.getJSONObject(it).parse() },
            total = json.getJSONObject("total").let {
                // The total row reuses MonthlyStatistic with a fixed label in place of a month.
                // Missing numbers read as 0 or NaN, as in parse.
                MonthlyStatistic(
                    month = "Итого",
                    workoutCount = it.optInt("workoutCount"),
                    distanceKm = it.optDouble("distanceKm"),
                    durationHours = it.optDouble("durationHours"),
                    averageHeartRate = if (it.isNull("averageHeartRate")) null else it.optInt("averageHeartRate"),
                    averagePaceSecondsPerKm = it.pace(),
                )
            },
            heartRateProfile = json.optJSONObject("heartRateProfile"),
        )
    }

    fun bestResults(sport: String?, from: String, to: String): BestResultsReport {
        val encodedSport = URLEncoder.encode(sport.orEmpty(), Charsets.UTF_8.name())
        val rows = get(
            "/api/v1/statistics/best-results?sport=$encodedSport&from=$from&to=$to",
        ).getJSONArray("results")
        return BestResultsReport(
            results = (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                // period and absolute stay null when the row lacks that object, so a distance can
                // carry one, both or neither result.
                BestResultRow(
                    distanceKm = row.optDouble("distanceKm"),
                    period = row.optJSONObject("period")?.parsePerformance(),
                    absolute = row.optJSONObject("absolute")?.parsePerformance(),
                )
            },
        )
    }

    fun excludeBestResult(exerciseId: Long, targetMeters: Int) {
        // Zero or negative ids are rejected before any network call. The reply body is discarded,
        // but a failed status still throws inside request.
        require(exerciseId > 0 && targetMeters > 0)
        request(
            "/api/v1/statistics/best-results/exclusions",
            JSONObject()
                .put("exerciseId", exerciseId)
                .put("targetMeters", targetMeters),
        )
    }

    /**
     * A blank method becomes null. A result counts as estimated when the flag is set or the method
     * is average_pace_estimate or distance_adjusted. A missing or zero exerciseId becomes null.
     */
    private fun JSONObject.parsePerformance() = PerformanceResult(
        timeSeconds = optInt("timeSeconds"),
        paceSecondsPerKm = optInt("paceSecondsPerKm"),
        actualDistanceKm = optDouble("actualDistanceKm"),
        averageHeartRate = if (isNull("averageHeartRate")) null else optInt("averageHeartRate"),
        performedAt = optString("performedAt"),
        method = if (isNull("method")) null else optString("method").ifBlank { null },
        isEstimated = optBoolean("isEstimated") || optString("method") in setOf(
            "average_pace_estimate",
            "distance_adjusted"
        ),
        exerciseId = optLong("exerciseId").takeIf { it > 0L },
    )

    /**
     * getString makes month required, so an entry without it throws, while the other fields fall
     * back to 0, NaN or null.
     */
    private fun JSONObject.parse() = MonthlyStatistic(
        month = getString("month"),
        workoutCount = optInt("workoutCount"),
        distanceKm = optDouble("distanceKm"),
        durationHours = optDouble("durationHours"),
        averageHeartRate = if (isNull("averageHeartRate")) null else optInt("averageHeartRate"),
        averagePaceSecondsPerKm = pace()
    )

    // Only a finite, positive pace that still truncates to a positive Int is kept.
    private fun JSONObject.pace(): Int? {
        // A missing value reads as NaN and is dropped. For example, 312.7 gives 312, while 0.4
        // passes the range check but truncates to 0 and also yields null.
        val value = optDouble("averagePaceSecondsPerKm", Double.NaN)
        return if (value.isFinite() && value > 0 && value <= Int.MAX_VALUE) value.toInt().takeIf { it > 0 } else null
    }

    private fun get(path: String) = request(path)

    private fun request(path: String, payload: JSONObject? = null): JSONObject {
        val connection = URL("${AppConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = if (payload == null) "GET" else "POST"
            // Both timeouts are in milliseconds: 15 s to connect and 30 s between reads.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=UTF-8",
                )
                connection.outputStream.use { stream ->
                    stream.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
            }
            // errorStream can be null when the server sent no error body; in that case the call
            // throws with the fixed message.
            val responseStream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: error("Ошибка статистики")
            }
            val body = BufferedReader(InputStreamReader(responseStream, Charsets.UTF_8)).use {
                it.readText()
            }
            // The body is parsed before the status is checked, so an error reply's "error" field
            // becomes the exception message. A non-JSON body throws a JSONException instead.
            val json = JSONObject(body)
            if (connection.responseCode !in 200..299) {
                val message = json.optString("error", "Ошибка статистики")
                error(message)
            }
            return json
        } finally {
            // This runs after success and after any throw above, releasing the connection either
            // way.
            connection.disconnect()
        }
    }
}
