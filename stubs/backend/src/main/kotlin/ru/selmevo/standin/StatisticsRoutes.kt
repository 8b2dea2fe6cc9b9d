// Stand-in for the app's backend: workout statistics (options, monthly/yearly summaries with
// heart-rate zones, best results over standard distances with the user's exclusions).
package ru.selmevo.standin

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import org.json.JSONObject

private val BEST_DISTANCES_KM = listOf(1.0, 3.0, 5.0, 10.0, 21.0975, 42.195)

/** A date, or a month ("yyyy-MM") read as its first or last day. */
private fun bound(text: String?, end: Boolean): LocalDate? = text?.let {
    parseDate(it) ?: runCatching { YearMonth.parse(it.take(7)).let { month -> if (end) month.atEndOfMonth() else month.atDay(1) } }.getOrNull()
}

private fun Call.workouts(sportFilter: String?, from: LocalDate?, to: LocalDate?) = data.visibleExercises().filter { row ->
    val date = row.localDate() ?: return@filter false
    (sportFilter == null || sportFilter == "all" || sport(row) == sportFilter.lowercase()) &&
        (from == null || date >= from) && (to == null || date <= to)
}

private fun totals(rows: List<JSONObject>): JSONObject {
    val meters = rows.sumOf { it.num("distance_m") ?: 0.0 }
    val withDistance = rows.filter { (it.num("distance_m") ?: 0.0) > 0 }
    val heartRows = rows.filter { it.num("avg_hr") != null }
    val pace = withDistance.takeIf { it.isNotEmpty() }?.let { list -> list.sumOf { it.optDouble("duration_seconds") } / list.sumOf { it.optDouble("distance_m") } * 1000 }
    return JSONObject().put("workoutCount", rows.size).put("distanceKm", (meters / 1000).round(2))
        .put("durationHours", (rows.sumOf { it.optDouble("duration_seconds", 0.0) } / 3600).round(2))
        .putOrNull("averageHeartRate", heartRows.takeIf { it.isNotEmpty() }?.let { list ->
            (list.sumOf { it.optDouble("avg_hr") * it.optDouble("duration_seconds", 1.0) } / list.sumOf { it.optDouble("duration_seconds", 1.0) }).roundToInt() })
        .putOrNull("averagePaceSecondsPerKm", pace?.roundToInt())
}

private fun Call.zones(rows: List<JSONObject>): JSONObject {
    val maxHr = user.age()?.let { 220.0 - it } ?: 190.0
    val seconds = DoubleArray(5)
    rows.forEach { row ->
        data.heartRate.subMap(row.startMs(), row.endMs() + 1).entries.zipWithNext().forEach { (a, b) ->
            seconds[((a.value / maxHr - 0.5) / 0.1).toInt().coerceIn(0, 4)] += ((b.key - a.key) / 1000.0).coerceAtMost(30.0)
        }
    }
    return JSONObject().put("maxHeartRate", maxHr.roundToInt()).put("zones", jsonArray((0..4).map {
        JSONObject().put("zone", it + 1).put("minBpm", (maxHr * (0.5 + it * 0.1)).roundToInt()).put("maxBpm", (maxHr * (0.6 + it * 0.1)).roundToInt())
            .put("seconds", seconds[it].roundToInt())
    }))
}

private val PERFORMED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

/** Best effort over [km] among [rows], leaving out the user's exclusions. */
private fun Call.best(rows: List<JSONObject>, km: Double): JSONObject? {
    val meters = km * 1000
    return rows.filter { "${it.optLong("id")}:${meters.roundToInt()}" !in data.exclusions }
        .mapNotNull { row -> fastest(row, meters)?.let { row to it } }
        .minByOrNull { it.second.first }
        ?.let { (row, result) ->
            val (seconds, method) = result
            val distance = row.optDouble("distance_m")
            val kind = when { method == 2 -> "fastest_segment"; distance <= meters * 1.02 -> "whole_workout"; else -> "average_pace_estimate" }
            JSONObject().put("timeSeconds", seconds.roundToInt()).put("paceSecondsPerKm", (seconds / km).roundToInt())
                .put("actualDistanceKm", (distance / 1000).round(2)).putOrNull("averageHeartRate", row.num("avg_hr")?.roundToInt())
                .put("performedAt", row.optString("local_started_at").ifEmpty { row.localDate().toString() })
                .put("method", kind).put("isEstimated", kind == "average_pace_estimate").put("exerciseId", row.optLong("id"))
        }
}

internal fun Routes.statisticsRoutes() {
    get("/api/v1/statistics/options") { call ->
        val rows = call.data.visibleExercises()
        JSONObject().put("available", rows.isNotEmpty())
            .put("sports", jsonArray(rows.groupingBy { sport(it) }.eachCount().entries.sortedByDescending { it.value }.map { it.key }))
    }

    get("/api/v1/statistics/monthly") { call ->
        val yearly = call.q("group") == "year"
        val rows = call.workouts(call.q("sport"), bound(call.q("from"), false), bound(call.q("to"), true))
        val from = bound(call.q("from"), false) ?: rows.mapNotNull { it.localDate() }.minOrNull() ?: call.user.today()
        val to = bound(call.q("to"), true) ?: call.user.today()
        val key: (LocalDate) -> String = { if (yearly) it.year.toString() else YearMonth.from(it).toString() }
        val buckets = generateSequence(from.withDayOfMonth(1)) { if (yearly) it.plusYears(1).withDayOfYear(1) else it.plusMonths(1) }
            .takeWhile { it <= to }.take(400).map(key).distinct().toList()
        val grouped = rows.groupBy { key(it.localDate()!!) }
        JSONObject().put("months", jsonArray(buckets.map { totals(grouped[it].orEmpty()).put("month", it) }))
            .put("total", totals(rows)).put("heartRateProfile", call.zones(rows))
    }

    get("/api/v1/statistics/best-results") { call ->
        val sportFilter = call.q("sport")
        val all = call.workouts(sportFilter, null, null).filter { (it.num("distance_m") ?: 0.0) > 0 }
        val from = bound(call.q("from"), false)
        val to = bound(call.q("to"), true)
        val period = all.filter { row -> row.localDate()!!.let { (from == null || it >= from) && (to == null || it <= to) } }
        val longest = all.maxOfOrNull { it.optDouble("distance_m") } ?: 0.0
        JSONObject().put("results", jsonArray(BEST_DISTANCES_KM.filter { it * 1000 <= longest * 1.02 }.map { km ->
            JSONObject().put("distanceKm", km).putOrNull("period", call.best(period, km)).putOrNull("absolute", call.best(all, km))
        }))
    }

    post("/api/v1/statistics/best-results/exclusions") { call ->
        val body = call.json()
        val row = call.data.exercise(body.optLong("exerciseId")) ?: throw HttpError(404, call.tr("Тренировка не найдена", "Workout not found"))
        val meters = body.optInt("targetMeters")
        if (meters <= 0) throw HttpError(400, "Нет дистанции")
        call.data.exclusions += "${row.optLong("id")}:$meters"
        JSONObject().put("ok", true).put("excluded", JSONObject().put("exerciseId", row.optLong("id")).put("targetMeters", meters))
    }
}
