// Stand-in for the app's backend: completed workouts (visuals, analysis stand-in, comment, type,
// removal, rating), guided-workout completion and matches, automatic-workout offers, live sharing
// with its public page, workout goals and the Strava archive import.
package ru.selmevo.standin

import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** Sport key of a workout row: the synced type, else the title; the user's own name (user_type) is no sport. */
internal fun sport(row: JSONObject): String = (row.str("normalized_type") ?: row.str("title") ?: "other").lowercase()

internal fun isRun(row: JSONObject) = listOfNotNull(row.str("user_type"), row.str("normalized_type"), row.str("title"))
    .any { Regex("run|бег", RegexOption.IGNORE_CASE).containsMatchIn(it) }

private fun Call.exerciseOr404(id: Long) = data.exercise(id) ?: throw HttpError(404, tr("Тренировка не найдена", "Workout not found"))

/** Route points with times, from the workout's own route. */
private fun routePoints(row: JSONObject): List<JSONObject> = row.optJSONObject("_route")?.objects("points").orEmpty()
    .filter { it.num("lat") != null && it.num("lon") != null }

/** Fastest time over [meters] along the route (method 2), else the whole workout scaled to it (method 1). */
internal fun fastest(row: JSONObject, meters: Double): Pair<Double, Int>? {
    val points = routePoints(row).filter { it.num("time") != null }
    if (points.size >= 2) {
        val distance = DoubleArray(points.size)
        for (i in 1 until points.size) distance[i] = distance[i - 1] + haversine(points[i - 1], points[i])
        var best: Double? = null
        var start = 0
        for (end in points.indices) {
            while (start < end && distance[end] - distance[start + 1] >= meters) start++
            if (distance[end] - distance[start] >= meters) {
                val seconds = (points[end].optLong("time") - points[start].optLong("time")) / 1000.0 * meters / (distance[end] - distance[start])
                if (seconds > 0 && (best == null || seconds < best)) best = seconds
            }
        }
        if (best != null) return best to 2
    }
    val distance = row.num("distance_m") ?: return null
    val duration = row.num("duration_seconds") ?: return null
    return if (distance >= meters * 0.98 && duration > 0) duration * meters / distance to 1 else null
}

/** Goals of the planned workouts this workout fulfils: a distance stage with a pace band. */
internal fun Call.goals(row: JSONObject): List<JSONObject> {
    val date = row.localDate()?.toString()
    return data.planned.filter { it.optLong("_exercise") == row.optLong("id") || (!it.has("_exercise") && it.str("planned_date") == date) }
        .mapNotNull { planned ->
            val stage = planned.objects("stages").firstOrNull { it.num("distanceMeters") != null && it.num("paceMax") != null } ?: return@mapNotNull null
            val target = stage.optDouble("distanceMeters")
            val limit = target / 1000 * stage.optDouble("paceMax")
            val (elapsed, method) = fastest(row, target) ?: return@mapNotNull null
            JSONObject().put("goal_id", planned.optLong("id")).put("exercise_id", row.optLong("id")).put("local_date", date)
                .put("target_m", target.roundToInt()).put("limit_s", limit.roundToInt()).put("elapsed_s", elapsed.round(1))
                .put("method", method).put("achieved", elapsed <= limit)
        }
}

private fun downsample(points: List<JSONObject>, limit: Int = 300) =
    if (points.size <= limit) points else points.indices.step(points.size / limit + 1).map { points[it] }

/** Charts, heart-rate zones, route and goals of one workout, from the samples stored for its time. */
private fun Call.visuals(row: JSONObject): JSONObject {
    val start = row.startMs()
    val end = row.endMs()
    val hr = data.heartRate.subMap(start, end + 1)
    val speed = data.speed.subMap(start, end + 1)
    val route = routePoints(row)
    val pace = if (speed.isNotEmpty()) speed.filter { it.value > 0.3 }.map { (time, mps) -> JSONObject().put("seconds", (time - start) / 1000).put("value", (1000 / mps).round(0)).put("segment", 0) }
    else route.filter { it.num("time") != null }.zipWithNext().mapNotNull { (a, b) ->
        val meters = haversine(a, b); val seconds = (b.optLong("time") - a.optLong("time")) / 1000.0
        if (meters > 1 && seconds > 0) JSONObject().put("seconds", (b.optLong("time") - start) / 1000).put("value", (seconds / meters * 1000).round(0))
            .put("segment", b.optInt("segment")) else null
    }
    val chart = JSONObject().put("durationSeconds", row.optDouble("duration_seconds", (end - start) / 1000.0)).put("paceUnit", "s/km")
        .put("heartRate", jsonArray(downsample(hr.map { (time, bpm) -> JSONObject().put("seconds", (time - start) / 1000).put("value", bpm) })))
        .put("pace", jsonArray(downsample(pace)))
    val maxHr = store.users[user.id]?.age()?.let { 220.0 - it } ?: row.num("max_hr") ?: 190.0
    val zoneSeconds = DoubleArray(5)
    hr.entries.zipWithNext().forEach { (a, b) ->
        val zone = ((a.value / maxHr - 0.5) / 0.1).toInt().coerceIn(0, 4)
        zoneSeconds[zone] += ((b.key - a.key) / 1000.0).coerceAtMost(30.0)
    }
    val profile = if (hr.isEmpty()) JSONObject.NULL else JSONObject().put("maxHeartRate", maxHr.roundToInt())
        .putOrNull("averageHeartRate", row.num("avg_hr") ?: hr.values.average().round(0))
        .put("zones", jsonArray((0..4).map { JSONObject().put("zone", it + 1).put("minBpm", (maxHr * (0.5 + it * 0.1)).roundToInt())
            .put("maxBpm", (maxHr * (0.6 + it * 0.1)).roundToInt()).put("seconds", zoneSeconds[it].roundToInt()) }))
    val routeJson = row.optJSONObject("_route")?.let { r ->
        val source = data.sources[row.optString("source_key")]
        JSONObject().put("source", r.optString("source")).put("sourceKey", row.optString("source_key"))
            .put("sourceLabel", source?.str("provider") ?: r.optString("source")).put("provider", source?.str("provider") ?: "")
            .put("packageName", r.optString("packageName")).put("distanceM", routeMeters(route).round(0)).put("points", jsonArray(downsample(route, 1000)))
    }
    return JSONObject().put("chart", chart).put("heartRateProfile", profile).put("route", routeJson ?: JSONObject.NULL)
        .put("goalAchievements", jsonArray(goals(row).filter { it.optBoolean("achieved") }))
}

/** Stand-in for the AI workout analysis: plain observations from the workout and its predecessors. */
private fun Call.analysis(row: JSONObject, tone: String): JSONObject {
    val distance = row.num("distance_m")
    val minutes = row.optDouble("duration_seconds", 0.0) / 60
    val same = data.visibleExercises().filter { sport(it) == sport(row) && it.startMs() < row.startMs() }.takeLast(5)
    val pace = distance?.takeIf { it > 0 }?.let { row.optDouble("duration_seconds") / it * 1000 }
    val earlierPace = same.mapNotNull { e -> e.num("distance_m")?.takeIf { it > 0 }?.let { e.optDouble("duration_seconds") / it * 1000 } }.takeIf { it.isNotEmpty() }?.average()
    fun paceText(value: Double) = "%d:%02d".format(value.toInt() / 60, value.toInt() % 60)
    val highlights = listOfNotNull(
        tr("Длительность ${minutes.roundToInt()} мин", "Duration ${minutes.roundToInt()} min"),
        distance?.let { tr("дистанция ${"%.2f".format(Locale.ROOT, it / 1000)} км", "distance ${"%.2f".format(Locale.ROOT, it / 1000)} km") },
        row.num("avg_hr")?.let { tr("средний пульс ${it.roundToInt()}", "average heart rate ${it.roundToInt()}") },
    )
    val comparison = if (pace != null && earlierPace != null) {
        val faster = pace < earlierPace
        tr("Темп ${paceText(pace)}/км — ${if (faster) "быстрее" else "медленнее"}, чем в среднем за прошлые ${same.size} (${paceText(earlierPace)}/км).",
            "Pace ${paceText(pace)}/km — ${if (faster) "faster" else "slower"} than your last ${same.size} on average (${paceText(earlierPace)}/km).")
    } else tr("Для сравнения пока мало похожих тренировок.", "Not enough similar workouts to compare yet.")
    val feedback = row.optJSONObject("feedback")
    val recommendation = when {
        feedback != null && feedback.optInt("effort") >= 8 -> tr("Тренировка далась тяжело: следующую проведите в лёгком темпе.", "This one was hard: keep the next one easy.")
        tone == "strict" -> tr("Держите план: следующая тренировка по графику.", "Stick to the plan: next workout as scheduled.")
        else -> tr("Хорошая работа! Восстановитесь и продолжайте по плану.", "Good work! Recover and carry on with the plan.")
    }
    return JSONObject().put("summary", highlights.joinToString(", ") + ".").put("comparison", comparison)
        .put("highlights", jsonArray(highlights)).put("recommendation", recommendation)
        .putSome("userComment", row.str("comment")).putSome("feedback", feedback)
}

private val LOCAL_INPUT = DateTimeFormatter.ISO_OFFSET_DATE_TIME

/** Strava's activity types under the names the Health Connect sync (and free tempo) gives the same sports. */
private val STRAVA_TYPES = mapOf("run" to "running", "trail run" to "running", "virtual run" to "running_treadmill", "walk" to "walking",
    "ride" to "cycling", "virtual ride" to "cycling", "mountain bike ride" to "cycling", "gravel ride" to "cycling", "e-bike ride" to "cycling",
    "weight training" to "weightlifting", "alpine ski" to "skiing", "nordic ski" to "skiing", "backcountry ski" to "skiing",
    "snowboard" to "snowboarding", "ice skate" to "skating")

/** A workout recorded in the app (guided or free tempo) as a workout row. */
private fun Call.recorded(body: JSONObject, title: String, type: String): JSONObject {
    val started = runCatching { OffsetDateTime.parse(body.optString("startedAt"), LOCAL_INPUT) }.getOrNull() ?: throw HttpError(400, "Нет времени начала")
    val ended = runCatching { OffsetDateTime.parse(body.optString("endedAt"), LOCAL_INPUT) }.getOrNull() ?: started
    val route = body.optJSONArray("phoneGpsRoute")?.objects().orEmpty()
    val steps = body.objects("steps")
    val meters = routeMeters(route).takeIf { it > 0 } ?: steps.sumOf { it.num("actualDistanceMeters") ?: 0.0 }.takeIf { it > 0 }
    return data.upsertExercise(store, JSONObject().put("source", "app").put("source_key", "app").put("title", title)
        .put("normalized_type", type).put("started_at", sqlTime(started.toInstant())).put("ended_at", sqlTime(ended.toInstant()))
        .put("timezone_offset_minutes", started.offset.totalSeconds / 60)
        .put("duration_seconds", (ended.toEpochSecond() - started.toEpochSecond()).toDouble())
        .putOrNull("distance_m", meters?.round(0)).put("has_route", route.isNotEmpty())
        .put("_steps", jsonArray(steps.map { JSONObject(it.toString()).put("step_index", it.optInt("index")) }))
        .apply { if (route.isNotEmpty()) put("_route", JSONObject().put("source", "phone_gps").put("packageName", "").put("points", jsonArray(route))) })
}

private fun Call.complete(plannedId: Long, body: JSONObject): JSONObject {
    val planned = data.planned.firstOrNull { it.optLong("id") == plannedId } ?: throw HttpError(404, tr("Тренировка плана не найдена", "Planned workout not found"))
    planned.num("_exercise")?.let { return JSONObject().put("ok", true).put("exerciseId", it.toLong()) }
    val type = planned.optString("workout_type").let { if (it == "strength") "strength_training" else it }
    val row = recorded(body, planned.optString("title"), type)
    planned.put("_exercise", row.optLong("id"))
    data.assignments.firstOrNull { it.optLong("id") == planned.optLong("_assignment") }?.let { it.put("completed_sessions", it.optInt("completed_sessions") + 1) }
    return JSONObject().put("ok", true).put("exerciseId", row.optLong("id"))
}

private fun localIso(row: JSONObject) = parseInstant(row.str("started_at"))?.toString() ?: ""

/** Parses Strava's activities.csv (quoted CSV, header row). */
private fun csvRows(text: String): List<List<String>> {
    val rows = mutableListOf<List<String>>()
    var field = StringBuilder(); var row = mutableListOf<String>(); var quoted = false; var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
            c == '"' -> quoted = !quoted
            !quoted && c == ',' -> { row += field.toString(); field = StringBuilder() }
            !quoted && (c == '\n' || c == '\r') -> {
                if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                row += field.toString(); field = StringBuilder(); rows += row; row = mutableListOf()
            }
            else -> field.append(c)
        }
        i++
    }
    if (field.isNotEmpty() || row.isNotEmpty()) { row += field.toString(); rows += row }
    return rows.filter { r -> r.any { it.isNotBlank() } }
}

/** The uploaded file: the raw body, or the first part of a multipart form. */
private fun Call.uploadedBytes(): ByteArray {
    val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return bytes
    val text = String(bytes, Charsets.ISO_8859_1)
    val start = text.indexOf("\r\n\r\n").takeIf { it >= 0 }?.plus(4) ?: return bytes
    val end = text.indexOf("\r\n--$boundary", start).takeIf { it >= 0 } ?: text.length
    return text.substring(start, end).toByteArray(Charsets.ISO_8859_1)
}

private val STRAVA_DATE = DateTimeFormatter.ofPattern("MMM d, yyyy, h:mm:ss a", Locale.US)

internal fun Routes.workoutRoutes() {
    get("/api/v1/workout/{id}/visuals") { call -> call.visuals(call.exerciseOr404(call.id())) }

    post("/api/v1/workout/{id}/analyze") { call ->
        val started = Instant.now()
        val row = call.exerciseOr404(call.id())
        val analysis = call.analysis(row, call.json().optString("analysisTone", "optimistic"))
        call.store.aiRequest(call.user.id, "workout_analysis", "manual", row.public().toString(), analysis.toString(), started)
        call.visuals(row).put("analysis", analysis)
    }

    get("/api/v1/workout/{id}/comment") { call -> JSONObject().put("comment", call.exerciseOr404(call.id()).optString("comment", "")) }
    put("/api/v1/workout/{id}/comment") { call ->
        val comment = call.json().optString("comment").trim()
        if (comment.length > 3000) throw HttpError(400, call.tr("Комментарий длиннее 3000 символов", "Comment longer than 3000 characters"))
        call.exerciseOr404(call.id()).put("comment", comment)
        JSONObject().put("ok", true).put("comment", comment)
    }

    put("/api/v1/workout/{id}/type") { call ->
        val row = call.exerciseOr404(call.id())
        val type = call.json().str("userType")?.trim()?.take(80)
        if (type == null) row.remove("user_type") else row.put("user_type", type)
        JSONObject().put("ok", true).put("exercise", call.exerciseJson(row))
    }

    post("/api/v1/workout/{id}/remove") { call ->
        val row = call.exerciseOr404(call.id())
        row.put("_deleted", true)
        // A plan workout completed by this one becomes open again.
        val restored = call.data.planned.filter { it.optLong("_exercise") == row.optLong("id") }.onEach { it.remove("_exercise") }
        JSONObject().put("ok", true).put("restoredPlans", jsonArray(restored.map { it.optLong("plan_id") }.distinct()))
    }

    post("/api/v1/workout/{id}/feedback") { call ->
        val row = call.exerciseOr404(call.id())
        val body = call.json()
        val feedback = JSONObject()
        body.keyList().forEach { key ->
            val value = body.num(key)?.toInt() ?: throw HttpError(400, "Оценка $key должна быть числом")
            if (value !in 0..10) throw HttpError(400, "Оценка $key должна быть от 0 до 10")
            feedback.put(key, value)
        }
        row.put("feedback", feedback)
        JSONObject().put("ok", true)
    }

    post("/api/v1/training-plan/workout/{id}/complete-timed") { call -> call.complete(call.id(), call.json()) }
    post("/api/v1/training-plan/workout/{id}/complete") { call -> call.complete(call.id(), call.json()) }

    post("/api/v1/workout/free-tempo") { call ->
        val body = call.json()
        val recording = body.str("freeRecordingId") ?: throw HttpError(400, "Нет freeRecordingId")
        call.data.exercises.firstOrNull { it.str("_recording") == recording }?.let { return@post JSONObject().put("ok", true).put("exerciseId", it.optLong("id")) }
        val sport = body.str("sport") ?: "workout"
        val row = call.recorded(body, sport.replaceFirstChar { it.uppercase() }, sport).put("_recording", recording)
        JSONObject().put("ok", true).put("exerciseId", row.optLong("id"))
    }

    get("/api/v1/workout-matches") { call ->
        val data = call.data
        val synced = data.visibleExercises().filter { it.str("source") == "health_connect" }
        val matches = data.planned.mapNotNull { planned ->
            val manual = data.exercise(planned.optLong("_exercise")) ?: return@mapNotNull null
            if (manual.str("source") != "app") return@mapNotNull null
            val other = synced.firstOrNull { it.startMs() < manual.endMs() + 1_800_000 && manual.startMs() < it.endMs() + 1_800_000 &&
                (sport(it) == sport(manual) || isRun(it) && isRun(manual)) &&
                "${planned.optLong("id")}:${it.optLong("id")}" !in data.matchAnswers } ?: return@mapNotNull null
            JSONObject().put("workoutId", planned.optLong("id")).put("exerciseId", other.optLong("id"))
                .put("manualTitle", planned.optString("title")).put("manualStartedAt", localIso(manual))
                .put("manualMinutes", (manual.optDouble("duration_seconds") / 60).roundToInt())
                .put("source", data.sources[other.optString("source_key")]?.str("provider") ?: other.optString("package_name"))
                .put("title", other.str("title") ?: other.optString("normalized_type")).put("startedAt", localIso(other))
                .put("minutes", (other.optDouble("duration_seconds") / 60).roundToInt())
        }
        JSONObject().put("matches", jsonArray(matches))
    }

    post("/api/v1/workout-matches") { call ->
        val body = call.json()
        val planned = call.data.planned.firstOrNull { it.optLong("id") == body.optLong("workoutId") } ?: throw HttpError(404, "Тренировка плана не найдена")
        val synced = call.exerciseOr404(body.optLong("exerciseId"))
        call.data.matchAnswers += "${planned.optLong("id")}:${synced.optLong("id")}"
        if (body.optBoolean("same")) {
            // Merged: the synced record carries the plan link and the steps; the app record goes.
            call.data.exercise(planned.optLong("_exercise"))?.let { manual ->
                manual.put("_deleted", true)
                manual.optJSONArray("_steps")?.let { synced.put("_steps", it) }
                if (!synced.has("_route")) manual.optJSONObject("_route")?.let { synced.put("_route", it) }
            }
            planned.put("_exercise", synced.optLong("id"))
        }
        JSONObject().put("ok", true)
    }

    get("/api/v1/automatic-workouts") { call ->
        JSONObject().put("items", jsonArray(call.data.exercises.filter { it.str("_decision") == "pending" && !it.optBoolean("_deleted") }
            .sortedByDescending { it.startMs() }.map { it.public() }))
    }

    post("/api/v1/automatic-workouts") { call ->
        val body = call.json()
        val row = call.data.exercises.firstOrNull { it.optLong("id") == body.optLong("exerciseId") && it.str("_decision") != null }
            ?: throw HttpError(404, call.tr("Тренировка не найдена", "Workout not found"))
        row.put("_decision", if (body.optBoolean("accept")) "accepted" else "declined")
        JSONObject().put("ok", true)
    }

    get("/api/v1/notifications/workout-goals") { call ->
        val since = call.user.today().minusDays(3)
        val achieved = call.data.visibleExercises().filter { (it.localDate() ?: LocalDate.MIN) >= since }
            .flatMap { call.goals(it) }.filter { it.optBoolean("achieved") && "${it.optLong("goal_id")}:${it.optLong("exercise_id")}" !in call.data.goalAcks }
        JSONObject().put("achievements", jsonArray(achieved))
    }

    post("/api/v1/notifications/workout-goals/ack") { call ->
        val body = call.json()
        call.data.goalAcks += "${body.optLong("goalId")}:${body.optLong("exerciseId")}"
        JSONObject().put("ok", true)
    }

    post("/api/v1/workout-live") { call ->
        val body = call.json()
        val clientId = body.str("clientId") ?: throw HttpError(400, "Нет clientId")
        val existing = call.store.liveShares[clientId]
        if (existing != null && existing.optLong("_user") != call.user.id) throw HttpError(409, "Идентификатор уже занят")
        val share = existing ?: JSONObject().put("clientId", clientId).put("_user", call.user.id)
            .put("shareToken", body.str("shareToken") ?: call.store.randomToken()).put("points", JSONArray())
            .also { call.store.liveShares[clientId] = it }
        call.liveChunk(share, body)
    }

    put("/api/v1/workout-live/{client}") { call ->
        val share = call.store.liveShares[call.params[0]]?.takeIf { it.optLong("_user") == call.user.id } ?: throw HttpError(404, "Трансляция не найдена")
        call.liveChunk(share, call.json())
    }

    get("/live/{token}") { call ->
        val share = call.store.liveShares.values.firstOrNull { it.optString("shareToken") == call.params[0] } ?: throw HttpError(404, "Трансляция не найдена")
        Reply(200, livePage(share).toByteArray(), "text/html; charset=utf-8")
    }

    post("/api/v1/strava/import") { call ->
        val rows = csvRows(String(call.uploadedBytes(), Charsets.UTF_8))
        val header = rows.firstOrNull()?.map { it.trim() } ?: throw HttpError(400, "Пустой файл activities.csv")
        fun column(name: String) = header.indexOf(name)
        val id = column("Activity ID"); val date = column("Activity Date"); val name = column("Activity Name"); val type = column("Activity Type")
        val elapsed = column("Elapsed Time"); val distance = column("Distance"); val file = column("Filename")
        if (id < 0 || date < 0) throw HttpError(400, "Это не activities.csv из архива Strava")
        var imported = 0; var duplicates = 0; var invalid = 0
        val dates = mutableListOf<Instant>()
        rows.drop(1).forEach { row ->
            val start = row.getOrNull(date)?.let { runCatching { java.time.LocalDateTime.parse(it, STRAVA_DATE).toInstant(ZoneOffset.UTC) }.getOrNull() }
            val seconds = row.getOrNull(elapsed)?.toDoubleOrNull()
            val external = row.getOrNull(id)?.takeIf { it.isNotBlank() }
            if (start == null || seconds == null || external == null) { invalid++; return@forEach }
            if (call.data.exercises.any { it.str("source_key") == "strava" && it.str("external_record_id") == external }) { duplicates++; return@forEach }
            val km = row.getOrNull(distance)?.replace(",", "")?.toDoubleOrNull()
            call.data.upsertExercise(call.store, JSONObject().put("source", "strava").put("source_key", "strava").put("external_record_id", external)
                .put("package_name", "com.strava").put("title", row.getOrNull(name).orEmpty()).putSome("normalized_type", row.getOrNull(type)?.lowercase()?.let { STRAVA_TYPES[it] ?: it })
                .put("started_at", sqlTime(start)).put("ended_at", sqlTime(start.plusSeconds(seconds.toLong()))).put("timezone_offset_minutes", 0)
                .put("duration_seconds", seconds).putOrNull("distance_m", km?.let { (it * 1000).round(0) }).put("has_route", false)
                .putSome("_file", row.getOrNull(file)?.takeIf { it.isNotBlank() }))
            imported++; dates += start
        }
        JSONObject().put("totalRows", rows.size - 1).put("imported", imported).put("skippedDuplicates", duplicates).put("invalidRows", invalid)
            .putOrNull("earliestImportedAt", dates.minOrNull()?.toString()).putOrNull("latestImportedAt", dates.maxOrNull()?.toString())
    }

    post("/api/v1/strava/files") { call ->
        val name = call.q("name") ?: throw HttpError(400, "Нет имени файла")
        var bytes = call.uploadedBytes()
        if (name.endsWith(".gz")) bytes = GZIPInputStream(ByteArrayInputStream(bytes)).readBytes()
        call.data.stravaFiles += name
        val row = call.data.exercises.firstOrNull { it.str("_file") == name }
        // GPX track points become the workout's route; other formats are kept as received.
        val points = Regex("<trkpt[^>]*lat=\"([-0-9.]+)\"[^>]*lon=\"([-0-9.]+)\"[^>]*>(.*?)</trkpt>", RegexOption.DOT_MATCHES_ALL)
            .findAll(String(bytes, Charsets.UTF_8)).map { m ->
                JSONObject().put("lat", m.groupValues[1].toDouble()).put("lon", m.groupValues[2].toDouble())
                    .putOrNull("time", Regex("<time>([^<]+)</time>").find(m.groupValues[3])?.groupValues?.get(1)?.let(::parseInstant)?.toEpochMilli())
            }.toList()
        if (row != null && points.isNotEmpty()) {
            row.put("_route", JSONObject().put("source", "strava").put("packageName", "com.strava").put("points", jsonArray(points))).put("has_route", true)
        }
        JSONObject().put("ok", true).put("matched", row != null).put("points", points.size)
    }
}

private fun Call.liveChunk(share: JSONObject, body: JSONObject): JSONObject {
    val points = share.getJSONArray("points")
    val first = body.optInt("firstSequence", points.length() + 1)
    // A resent chunk overwrites the same positions, so retries never duplicate points.
    body.optJSONArray("points")?.objects()?.forEachIndexed { i, point ->
        val index = first - 1 + i
        if (index <= points.length()) points.put(index, point)
    }
    // The share's metadata (title, sport, times, distance, pause) comes beside the chunk's own fields.
    share.put("metadata", JSONObject(body, *(body.keyList() - setOf("clientId", "firstSequence", "points", "shareToken")).toTypedArray()))
    share.put("updatedAt", Instant.now().toString())
    val ended = share.optJSONObject("metadata")?.num("endedMs") != null
    return JSONObject().put("ok", true).put("pointCount", points.length()).put("ended", ended)
}

/** Public live page: title, time, distance and the route drawn as SVG; reloads itself while running. */
private fun livePage(share: JSONObject): String {
    val meta = share.optJSONObject("metadata") ?: JSONObject()
    val points = share.getJSONArray("points").objects()
    val ended = meta.num("endedMs") != null
    val seconds = meta.optInt("durationSeconds")
    val km = (meta.num("distanceM") ?: routeMeters(points)) / 1000
    val lats = points.map { it.optDouble("lat") }; val lons = points.map { it.optDouble("lon") }
    val path = if (points.size < 2) "" else points.joinToString(" ") { p ->
        val x = (p.optDouble("lon") - lons.min()) / ((lons.max() - lons.min()).takeIf { it > 0 } ?: 1.0) * 300 + 10
        val y = 310 - (p.optDouble("lat") - lats.min()) / ((lats.max() - lats.min()).takeIf { it > 0 } ?: 1.0) * 300
        "%.1f,%.1f".format(Locale.ROOT, x, y)
    }
    val title = meta.optString("title").replace("<", "&lt;")
    return """<!doctype html><html><head><meta charset="utf-8"><title>$title</title>${if (ended) "" else "<meta http-equiv=\"refresh\" content=\"15\">"}</head>
        <body><h1>$title</h1><p>${meta.optString("sport")} · ${"%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)} · ${"%.2f".format(Locale.ROOT, km)} км</p>
        <p>${if (ended) "Тренировка завершена" else if (meta.optBoolean("paused")) "Пауза" else "Идёт тренировка"}</p>
        <svg width="320" height="320"><polyline fill="none" stroke="#087BFA" stroke-width="3" points="$path"/></svg></body></html>"""
}
