/*
 * Fetches history data from the server over authenticated GET requests and maps the JSON into
 * history model types. Each public call moves to the IO dispatcher, builds a path with URL-encoded
 * query values and passes it to get. get applies the timeouts, bearer token and client version
 * headers, then returns the body or throws ApiFailure for a non-2xx status. The parsing helpers
 * keep absent values apart from zero.
 */
package ru.selmevo.healthconnectinspector.sync

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig

/**
 * Reads the synced history back from the server: one day in full, a page of daily rows, and the
 * workout count per calendar date.
 */
class HistoryApiClient {
    suspend fun day(date: String): HistoryDayDetail = withContext(Dispatchers.IO) {
        // A missing "context" object throws JSONException, while "summary" may be absent and stays
        // null. The date falls back to the requested one.
        val json = JSONObject(get("/api/v1/history/day?date=${encode(date)}"))
        HistoryDayDetail(
            date = json.optString("date", date),
            context = json.getJSONObject("context"),
            summary = json.optJSONObject("summary")
        )
    }

    suspend fun historyPage(days: Int, endDate: LocalDate = LocalDate.now()): HistoryDaysPage = withContext(Dispatchers.IO) {
        // endDate is written in ISO form by LocalDate.toString, and days is an Int, so neither
        // needs encoding.
        val json = JSONObject(get("/api/v1/history?days=$days&date=$endDate"))
        // A missing "days" array gives an empty page, but a missing "fromDate" throws.
        val rows = json.optJSONArray("days") ?: JSONArray()
        HistoryDaysPage(
            days = (0 until rows.length()).map { rows.getJSONObject(it).dayItem() },
            fromDate = LocalDate.parse(json.getString("fromDate")),
            endDate = json.optionalString("endDate")?.let(LocalDate::parse) ?: endDate,
            earliestDate = json.optionalString("earliestDate")?.let(LocalDate::parse),
            hasNutritionHistory = json.optBoolean("hasNutritionHistory", false)
        )
    }

    suspend fun workoutDates(from: String, to: String): List<WorkoutCalendarDay> = withContext(Dispatchers.IO) {
        // This endpoint answers with a top-level JSON array, not an object.
        val rows = JSONArray(get("/api/v1/history/workout-dates?from=${encode(from)}&to=${encode(to)}"))
        (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val types = row.optJSONArray("workoutTypes") ?: JSONArray()
            // A missing exerciseCount becomes 0, and a missing type list becomes an empty list.
            WorkoutCalendarDay(row.getString("date"), row.optInt("exerciseCount"), (0 until types.length()).map(types::optString))
        }
    }

    // The newest n days, ending today.
    suspend fun recentDays(n: Int): List<HistoryDayItem> = historyPage(n).days

    /**
     * Counts and totals default to 0, while optional measures stay null through the helpers, so
     * "no data" differs from zero.
     */
    private fun JSONObject.dayItem() = HistoryDayItem(
        date = getString("date"),
        steps = optInt("steps"),
        distanceM = optDouble("distanceM", 0.0),
        sleepMinutes = nullableDouble("sleepMinutes"),
        restingHr = nullableDouble("restingHr"),
        exerciseCount = optInt("exerciseCount"),
        exerciseDurationSeconds = optDouble("exerciseDurationSeconds", 0.0),
        exerciseCaloriesKcal = optDouble("exerciseCaloriesKcal", 0.0),
        calorieBalanceKcal = nullableDouble("calorieBalanceKcal"),
        manualEventCount = optInt("manualEventCount"),
        overallLoad = nullableInt("overallLoad"),
        recoveryScore = nullableInt("recoveryScore"),
        summaryText = optionalString("summaryText"),
        nutrition = optJSONObject("nutrition")?.let {
            // Completeness flags default to true when the server omits them.
            HistoryNutrition(
                entryCount = it.optInt("entryCount"),
                proteinG = it.nullableDouble("proteinG"),
                fatG = it.nullableDouble("fatG"),
                carbsG = it.nullableDouble("carbsG"),
                proteinComplete = it.optBoolean("proteinComplete", true),
                fatComplete = it.optBoolean("fatComplete", true),
                carbsComplete = it.optBoolean("carbsComplete", true),
                targetProteinG = it.nullableDouble("targetProteinG"),
                targetFatG = it.nullableDouble("targetFatG"),
                targetCarbsG = it.nullableDouble("targetCarbsG")
            )
        },
        weightKg = nullableDouble("weightKg"),
        calorieBalanceEstimated = optBoolean("calorieBalanceEstimated", false)
    )

    // A missing key or JSON null stays null rather than becoming 0.
    private fun JSONObject.nullableDouble(name: String): Double? =
        if (has(name) && !isNull(name)) optDouble(name).takeIf { it.isFinite() } else null

    /**
     * A present but non-numeric value becomes 0 through optInt.
     */
    private fun JSONObject.nullableInt(name: String): Int? =
        if (has(name) && !isNull(name)) optInt(name) else null

    /**
     * optString gives "" for a missing key and "null" for JSON null, and both become null here.
     */
    private fun JSONObject.optionalString(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }

    /**
     * This is form encoding, so a space becomes "+".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun get(path: String): String {
        val connection = URL("${AppConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            // Connect waits up to 15 seconds and each read up to 30 seconds.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            ApiClientVersion.apply(connection)
            // Reading responseCode sends the request and blocks until the status arrives.
            val status = connection.responseCode
            // Error bodies come from the error stream; the failure carries the status and request id.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, and then the body is an empty string.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw ApiFailure.from(connection, status)
            return body
        } finally {
            // The connection is released both after success and after a throw.
            connection.disconnect()
        }
    }
}
