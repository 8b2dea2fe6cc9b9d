// Stand-in for the app's backend: Health Connect uploads (sync batch, sample changes, daily
// aggregates), the day facts computed from them, history (day, pages, workout dates), the home
// context and health ping.
package ru.selmevo.standin

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

private val LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

/** Adds a workout row (or updates the one with the same source record), keeping its id and the user's edits. */
internal fun UserData.upsertExercise(store: Store, row: JSONObject): JSONObject {
    val record = row.str("external_record_id")
    val existing = exercises.firstOrNull { record != null && it.str("external_record_id") == record && it.str("source_key") == row.str("source_key") }
    val target = existing ?: JSONObject().put("id", store.nextId())
    row.keyList().forEach { target.put(it, row.get(it)) }
    parseInstant(target.str("started_at"))?.let { start ->
        target.put("local_started_at", LOCAL.format(start.atOffset(ZoneOffset.ofTotalSeconds(target.optInt("timezone_offset_minutes") * 60))))
    }
    // A new row is listed only once complete.
    if (existing == null) exercises += target
    return target
}

/** Length of a route of {lat, lon} points in metres. */
internal fun routeMeters(points: List<JSONObject>): Double = points.zipWithNext { a, b -> haversine(a, b) }.sum()

internal fun haversine(a: JSONObject, b: JSONObject): Double {
    val (lat1, lon1, lat2, lon2) = listOf(a.optDouble("lat"), a.optDouble("lon"), b.optDouble("lat"), b.optDouble("lon")).map(Math::toRadians)
    val h = Math.pow(Math.sin((lat2 - lat1) / 2), 2.0) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2.0)
    return 2 * 6_371_000.0 * Math.asin(Math.sqrt(h)).takeIf { it.isFinite() }.let { it ?: 0.0 }
}

/** What one local day holds for a user, as the history, home and summaries read it. */
internal class DayFacts(
    val date: LocalDate,
    val steps: Double?,
    val distanceM: Double?,
    val activeKcal: Double?,
    val stepsPackage: String?,
    val distancePackage: String?,
    val sleepMinutes: Double?,
    val restingHr: Double?,
    val exercises: List<JSONObject>,
    val weightKg: Double?,
    val food: List<JSONObject>,
    val events: List<JSONObject>,
    val aggregated: Boolean,
) {
    val exerciseSeconds get() = exercises.sumOf { it.optDouble("duration_seconds", 0.0) }
    val exerciseKcal get() = exercises.sumOf { it.num("active_calories_kcal") ?: 0.0 }
    val intakeKcal get() = food.flatMap { it.objects("items") }.sumOf { it.num("kcal") ?: 0.0 }
    fun macro(name: String) = food.flatMap { it.objects("items") }.sumOf { it.num(name) ?: 0.0 }
}

internal fun Call.day(date: LocalDate, user: User = this.user): DayFacts {
    val data = store.data(user.id)
    val range = dayRange(date, user.zone)
    val aggregate = data.aggregates[date.toString()]
    fun intervals(metric: String) = data.intervals.values.filter {
        it.str("metricType") == metric && (parseInstant(it.str("startedAt"))?.toEpochMilli() ?: -1) in range
    }
    fun total(metric: String, key: String): Double? =
        aggregate?.num(key) ?: intervals(metric).takeIf { it.isNotEmpty() }?.sumOf { it.num("value") ?: 0.0 }
    fun mainPackage(metric: String) = intervals(metric).groupBy { it.str("sourceKey") }
        .maxByOrNull { (_, rows) -> rows.sumOf { it.num("value") ?: 0.0 } }?.key?.let { data.sources[it]?.str("packageName") }
    val sleep = data.sleep.values.filter { it.optLong("end") in range }
    return DayFacts(
        date = date,
        steps = total("steps", "steps"),
        distanceM = total("distance", "distanceM"),
        activeKcal = total("active_calories", "activeCaloriesKcal"),
        stepsPackage = mainPackage("steps"),
        distancePackage = mainPackage("distance"),
        sleepMinutes = sleep.takeIf { it.isNotEmpty() }?.sumOf { (it.optLong("end") - it.optLong("start")) / 60_000.0 },
        restingHr = data.resting.subMap(range.first, range.last + 1).values.lastOrNull(),
        exercises = data.visibleExercises().filter { it.localDate() == date }.sortedBy { it.startMs() },
        weightKg = data.weights.values.filter { (parseInstant(it.str("measured_at"))?.toEpochMilli() ?: -1) in range }
            .maxByOrNull { it.str("measured_at").orEmpty() }?.num("weight_kg"),
        food = data.food.filter { it.str("date") == date.toString() },
        events = data.manualEvents.filter { it.str("date") == date.toString() },
        aggregated = aggregate != null,
    )
}

/** Latest known weight: a synced measurement, else the profile. */
internal fun Call.currentWeight(user: User = this.user): Double? =
    store.data(user.id).weights.values.maxByOrNull { it.str("measured_at").orEmpty() }?.num("weight_kg") ?: user.weightKg()

/** Mifflin–St Jeor resting energy, when the profile allows it. */
internal fun Call.bmrDaily(user: User = this.user): Double? {
    val weight = currentWeight(user) ?: return null
    val height = user.heightCm() ?: return null
    val age = user.age() ?: return null
    return 10 * weight + 6.25 * height - 5 * age + if (user.male()) 5 else -161
}

/** Energy spent so far on a day: resting share of the day plus active calories. */
internal fun Call.energy(facts: DayFacts): JSONObject {
    val zone = user.zone
    val start = facts.date.atStartOfDay(zone).toEpochSecond()
    val end = facts.date.plusDays(1).atStartOfDay(zone).toEpochSecond()
    val now = Instant.now().epochSecond
    val share = ((now - start).toDouble() / (end - start)).coerceIn(0.0, 1.0)
    val bmr = bmrDaily()
    val active = facts.activeKcal ?: facts.exerciseKcal.takeIf { it > 0 }
    val bmrSoFar = bmr?.let { it * share }
    return JSONObject().putOrNull("spentSoFar", bmrSoFar?.let { (it + (active ?: 0.0)).round(0) })
        .put("complete", now >= end && facts.aggregated)
        .put("dayStartEpoch", start).put("dayEndEpoch", end)
        .putOrNull("bmrDaily", bmr?.round(0)).putOrNull("bmrSoFar", bmrSoFar?.round(0))
}

/**
 * Daily nutrition target from the profile, latest weight and recorded activity, by the rule the app's
 * explanation gives (NutritionTargetStrings "method", NutritionExplanationStrings rules).
 */
internal fun Call.nutritionTarget(user: User = this.user): JSONObject? {
    val weight = currentWeight(user) ?: return null
    val bmr = bmrDaily(user) ?: return null
    val goal = user.profile.str("nutritionGoal") ?: "maintain"
    // Recorded activity: the mean over the last 14 completed days that have any, each workout counted once.
    val days = (1L..14).map { day(user.today().minusDays(it), user) }
    val active = days.mapNotNull { it.activeKcal ?: it.exerciseKcal.takeIf { kcal -> kcal > 0 } }
    val maintenance = (bmr + (active.takeIf { it.isNotEmpty() }?.average() ?: 0.0)) * 1.1
    val wanted = when (goal) { "lose" -> maintenance * 0.85; "gain" -> maintenance * 1.1; else -> maintenance }
    val kcal = maxOf(wanted, bmr)
    // Reference weight: at a BMI over 25, the weight at BMI 25 plus a quarter of the excess.
    val atBmi25 = 25 * (user.heightCm()!! / 100).let { it * it }
    val reference = if (weight > atBmi25) atBmi25 + (weight - atBmi25) / 4 else weight
    val workouts = days.flatMap { it.exercises }
    val factor = when {
        goal == "gain" || goal == "lose" && wanted >= bmr || workouts.any { Regex("strength|weight|сил").containsMatchIn(sport(it)) } -> 1.8
        workouts.any { (it.num("distance_m") ?: 0.0) > 0 } -> 1.6
        else -> 1.2
    }
    val protein = (reference * factor).round(0)
    val fat = maxOf(0.8 * reference, 0.25 * kcal / 9).coerceAtMost(0.35 * kcal / 9).round(0)
    val carbs = maxOf(0.0, (kcal - protein * 4 - fat * 9) / 4)
    val target = JSONObject().put("proteinG", protein.round(0)).put("fatG", fat.round(0)).put("carbsG", carbs.round(0)).put("kcal", kcal.round(0))
    return JSONObject(target.toString()).put("target", target).put("proteinReferenceKg", reference.round(1)).put("weightKg", weight.round(1))
        .put("version", 1).put("goal", goal).put("goalLimited", wanted < bmr)
        .put("status", if (active.size < 7) "provisional" else "ready")
}

/** One history day item, shaped as sync/HistoryDayItem. */
internal fun Call.historyItem(facts: DayFacts, target: JSONObject? = nutritionTarget()): JSONObject {
    val summary = data.summaries[facts.date.toString()]
    val energy = energy(facts)
    val item = JSONObject().put("date", facts.date.toString())
        .put("steps", (facts.steps ?: 0.0).roundToInt()).put("distanceM", (facts.distanceM ?: 0.0).round(0))
        .putOrNull("sleepMinutes", facts.sleepMinutes?.round(0)).putOrNull("restingHr", facts.restingHr?.round(0))
        .put("exerciseCount", facts.exercises.size).put("exerciseDurationSeconds", facts.exerciseSeconds)
        .put("exerciseCaloriesKcal", facts.exerciseKcal.round(0))
        .putOrNull("calorieBalanceKcal", if (facts.food.isEmpty()) null else energy.num("spentSoFar")?.let { (facts.intakeKcal - it).round(0) })
        .put("calorieBalanceEstimated", !energy.optBoolean("complete"))
        .put("manualEventCount", facts.events.size)
        .putOrNull("overallLoad", summary?.num("overall_load")?.toInt()).putOrNull("recoveryScore", summary?.num("recovery_score")?.toInt())
        .putSome("summaryText", summary?.str("summary"))
        .putOrNull("weightKg", facts.weightKg)
    if (facts.food.isNotEmpty()) item.put("nutrition", JSONObject().put("entryCount", facts.food.size)
        .put("proteinG", facts.macro("proteinG").round()).put("fatG", facts.macro("fatG").round()).put("carbsG", facts.macro("carbsG").round())
        .put("proteinComplete", true).put("fatComplete", true).put("carbsComplete", true)
        .putOrNull("targetProteinG", target?.num("proteinG")).putOrNull("targetFatG", target?.num("fatG")).putOrNull("targetCarbsG", target?.num("carbsG")))
    return item
}

/** A workout row as the history and home read it, with its plan link and the user's comment and rating. */
internal fun Call.exerciseJson(row: JSONObject): JSONObject {
    val json = row.public()
    val link = data.planned.firstOrNull { it.optLong("_exercise") == row.optLong("id") }
    json.put("plan_links", JSONArray().apply {
        if (link != null) put(JSONObject().put("prescription", JSONObject()
            .put("label", link.optString("title")).put("type", link.optString("workout_type"))
            .putSome("planTitle", link.str("plan_title")).putOrNull("durationMinutes", link.num("duration_minutes"))
            .put("stages", link.optJSONArray("stages") ?: JSONArray()).put("exercises", link.optJSONArray("exercises") ?: JSONArray())
            .put("instructions", link.optString("instructions"))
            .put("distanceScope", JSONObject().put("plannedTotalDistanceMeters",
                link.objects("stages").sumOf { it.num("distanceMeters") ?: 0.0 })))
            .put("completedSteps", row.optJSONArray("_steps") ?: JSONArray()))
    })
    return json
}

internal fun Call.earliestDate(): LocalDate? = listOfNotNull(
    data.exercises.mapNotNull { it.localDate() }.minOrNull(),
    data.weights.values.mapNotNull { parseInstant(it.str("measured_at"))?.atZone(user.zone)?.toLocalDate() }.minOrNull(),
    data.aggregates.keys.mapNotNull(::parseDate).minOrNull(),
    data.food.mapNotNull { parseDate(it.str("date")) }.minOrNull(),
    data.sleep.values.map { Instant.ofEpochMilli(it.optLong("end")).atZone(user.zone).toLocalDate() }.minOrNull(),
).minOrNull()

private fun Call.dateParam(name: String, default: LocalDate): LocalDate =
    q(name)?.let { parseDate(it) ?: throw HttpError(400, "Некорректная дата") } ?: default

internal fun Routes.healthRoutes() {
    get("/health") { JSONObject().put("ok", true).put("time", Instant.now().toString()) }

    post("/api/v1/sync/batch") { call ->
        var body = call.json()
        body.optJSONObject("payload")?.let { body = it }
        body.str("payload")?.let { body = JSONObject(it) }
        val data = call.data
        data.batches++
        body.objects("sources").forEach { data.sources[it.optString("key")] = it }
        fun pkg(item: JSONObject) = item.optJSONObject("sourcePayload")?.str("packageName") ?: data.sources[item.optString("sourceKey")]?.str("packageName")
        body.objects("weights").forEach {
            val time = parseInstant(it.str("measuredAt")) ?: return@forEach
            val kg = it.num("weightKg") ?: return@forEach
            data.weights[it.str("externalRecordId") ?: "${it.optString("sourceKey")}:$time"] = JSONObject()
                .put("measured_at", sqlTime(time)).put("weight_kg", kg).put("source_key", it.optString("sourceKey"))
        }
        body.objects("exerciseSessions").forEach { session ->
            val start = parseInstant(session.str("startedAt")) ?: return@forEach
            val end = parseInstant(session.str("endedAt")) ?: start
            val route = session.optJSONArray("healthConnectRoute")
            val row = data.upsertExercise(call.store, JSONObject()
                .put("source", "health_connect").put("source_key", session.optString("sourceKey"))
                .putSome("external_record_id", session.str("externalRecordId")).putSome("client_record_id", session.str("clientRecordId"))
                .putSome("package_name", pkg(session)).put("exercise_type", session.opt("exerciseType") ?: JSONObject.NULL)
                .putSome("normalized_type", session.str("normalizedType")).putSome("title", session.str("title"))
                .putSome("notes", session.str("notes"))
                .put("started_at", sqlTime(start)).put("ended_at", sqlTime(end))
                .put("timezone_offset_minutes", session.optInt("timezoneOffsetMinutes"))
                .put("duration_seconds", session.num("durationSeconds") ?: ((end.toEpochMilli() - start.toEpochMilli()) / 1000.0))
                .putOrNull("distance_m", session.num("distanceM")).putOrNull("avg_hr", session.num("avgHr"))
                .putOrNull("min_hr", session.num("minHr")).putOrNull("max_hr", session.num("maxHr"))
                .putOrNull("active_calories_kcal", session.num("activeCaloriesKcal")).putOrNull("steps", session.num("steps"))
                .putOrNull("elevation_gain_m", session.num("elevationGainM"))
                .put("has_route", route != null || session.optJSONObject("sourcePayload")?.optBoolean("hasExerciseRoute") == true)
                .apply { if (route != null) put("_route", JSONObject().put("source", "health_connect").put("packageName", pkg(session) ?: "").put("points", route)) })
            // Workouts a device detected on its own are offered to the user before they count.
            if (session.optJSONObject("sourcePayload")?.optInt("recordingMethod") == 2 && !row.has("_decision")) row.put("_decision", "pending")
        }
        body.objects("sleepSessions").forEach {
            val start = parseInstant(it.str("startedAt")) ?: return@forEach
            val end = parseInstant(it.str("endedAt")) ?: return@forEach
            data.sleep[it.str("externalRecordId") ?: start.toString()] = JSONObject()
                .put("start", start.toEpochMilli()).put("end", end.toEpochMilli()).put("source_key", it.optString("sourceKey"))
        }
        body.objects("restingHeartRate").forEach { row ->
            parseInstant(row.str("measuredAt"))?.let { data.resting[it.toEpochMilli()] = row.num("bpm") ?: return@forEach }
        }
        // A complete snapshot replaces what was stored for that kind and window.
        body.objects("sampleSnapshots").filter { it.optBoolean("complete") }.forEach { snapshot ->
            val from = parseInstant(snapshot.str("from"))?.toEpochMilli() ?: return@forEach
            val to = parseInstant(snapshot.str("to"))?.toEpochMilli() ?: return@forEach
            (if (snapshot.str("kind") == "speed") data.speed else data.heartRate).subMap(from, to + 1).clear()
        }
        body.objects("sampleRecords").forEach { record ->
            val from = parseInstant(record.str("startedAt"))?.toEpochMilli() ?: return@forEach
            val to = parseInstant(record.str("endedAt"))?.toEpochMilli() ?: from
            data.sampleRecords["${record.optString("kind")}:${record.optString("externalRecordId")}"] = from..to
        }
        body.objects("sampleDeletions").forEach { deletion ->
            val key = "${deletion.optString("kind")}:${deletion.optString("externalRecordId")}"
            data.sampleRecords.remove(key)?.let { (if (deletion.str("kind") == "speed") data.speed else data.heartRate).subMap(it.first, it.last + 1).clear() }
        }
        body.objects("heartRateSamples").forEach { row -> parseInstant(row.str("measuredAt"))?.let { data.heartRate[it.toEpochMilli()] = row.num("bpm") ?: return@forEach } }
        body.objects("speedSamples").forEach { row -> parseInstant(row.str("measuredAt"))?.let { data.speed[it.toEpochMilli()] = row.num("speedMps") ?: return@forEach } }
        body.objects("activityIntervals").forEach {
            data.intervals["${it.optString("sourceKey")}|${it.optString("metricType")}|${it.optString("startedAt")}"] = it
        }
        // A route read from Health Connect later, with the user's consent, for a stored workout.
        body.objects("exerciseRoutes").forEach { route ->
            data.exercises.firstOrNull { it.optLong("id") == route.optLong("exerciseId") }?.put("has_route", true)?.put("_route", JSONObject()
                .put("source", "health_connect").put("packageName", route.optString("packageName")).put("points", route.optJSONArray("points")))
        }
        val counts = JSONObject()
        listOf("exerciseSessions", "sleepSessions", "restingHeartRate", "heartRateSamples", "speedSamples", "activityIntervals", "weights", "exerciseRoutes")
            .forEach { counts.put(it, body.optJSONArray(it)?.length() ?: 0) }
        JSONObject().put("ok", true).put("sampleChangesVersion", 1).put("counts", counts)
    }

    post("/api/v1/sync/daily-aggregates") { call ->
        val days = call.json().objects("days")
        days.forEach { day -> day.str("date")?.let { call.data.aggregates[it] = day } }
        JSONObject().put("ok", true).put("counts", JSONObject().put("days", days.size))
    }

    get("/api/v1/history/day") { call ->
        val date = call.dateParam("date", call.user.today())
        val facts = call.day(date)
        val data = call.data
        val context = JSONObject().put("date", date.toString())
            .put("exercises", jsonArray(facts.exercises.map { call.exerciseJson(it) }))
            .put("activity", call.activity(facts))
            .put("recovery", JSONObject().putOrNull("sleepMinutes", facts.sleepMinutes?.round(0)).putOrNull("restingHr", facts.restingHr))
            .put("sleep", jsonArray(data.sleep.values.filter { it.optLong("end") in dayRange(date, call.user.zone) }.map {
                JSONObject().put("started_at", sqlTime(Instant.ofEpochMilli(it.optLong("start")))).put("ended_at", sqlTime(Instant.ofEpochMilli(it.optLong("end"))))
                    .put("duration_minutes", ((it.optLong("end") - it.optLong("start")) / 60_000.0).round(0))
            }))
            .putOrNull("weightKg", facts.weightKg)
            .put("manualEvents", jsonArray(facts.events.map { it.public() }))
            .put("nutrition", call.historyItem(facts).optJSONObject("nutrition") ?: JSONObject.NULL)
        JSONObject().put("date", date.toString()).put("context", context)
            .put("summary", data.summaries[date.toString()] ?: JSONObject.NULL)
    }

    get("/api/v1/history") { call ->
        val count = (call.q("days")?.toIntOrNull() ?: 14).coerceIn(1, 366)
        val end = call.dateParam("date", call.user.today())
        val from = end.minusDays(count - 1L)
        val target = call.nutritionTarget()
        JSONObject()
            .put("days", jsonArray((0 until count).map { call.historyItem(call.day(from.plusDays(it.toLong())), target) }))
            .put("fromDate", from.toString()).put("endDate", end.toString())
            .putOrNull("earliestDate", call.earliestDate()?.toString())
            .put("hasNutritionHistory", call.data.food.isNotEmpty())
    }

    get("/api/v1/history/workout-dates") { call ->
        val from = call.dateParam("from", call.user.today().withDayOfMonth(1))
        val to = call.dateParam("to", from.plusMonths(1).minusDays(1))
        // The calendar draws one icon per type: the user's own type where set, else the synced one.
        val days = call.data.visibleExercises().filter { it.localDate()?.let { date -> date in from..to } == true }.groupBy { it.localDate()!! }.toSortedMap()
        jsonArray(days.map { (date, rows) -> JSONObject().put("date", date.toString()).put("exerciseCount", rows.size)
            .put("workoutTypes", jsonArray(rows.sortedBy { it.startMs() }.map { it.str("user_type") ?: it.str("normalized_type") ?: "other" })) })
    }

    get("/api/v1/context/today") { call ->
        val user = call.user
        val today = user.today()
        val facts = call.day(today)
        val past = (1..28L).map { call.day(today.minusDays(it)) }
        fun mean(values: List<Double?>) = values.filterNotNull().takeIf { it.isNotEmpty() }?.average()?.round(0)
        val lastSleep = call.data.sleep.values.maxByOrNull { it.optLong("end") }
        JSONObject().put("date", today.toString())
            .put("activity", call.activity(facts))
            .put("recovery", JSONObject().putOrNull("sleepMinutes", facts.sleepMinutes?.round(0)).putOrNull("restingHr", facts.restingHr)
                .putOrNull("lastSleepEndedAt", lastSleep?.let { sqlTime(Instant.ofEpochMilli(it.optLong("end"))) }))
            .put("exercises", jsonArray(facts.exercises.map { call.exerciseJson(it) }))
            .put("weightHistory", jsonArray(call.data.weights.values.sortedBy { it.str("measured_at") }.takeLast(400)))
            .put("manualEvents", jsonArray(facts.events.map { it.public() }))
            .put("uiBaselines", JSONObject().putOrNull("steps", mean(past.map { it.steps })).putOrNull("distanceM", mean(past.map { it.distanceM }))
                .putOrNull("sleepMinutes", mean(past.map { it.sleepMinutes })).putOrNull("restingHr", mean(past.map { it.restingHr }))
                .putOrNull("activeCaloriesKcal", mean(past.map { it.activeKcal })))
            .putOrNull("nutritionTarget", call.nutritionTarget())
    }
}

internal fun Call.activity(facts: DayFacts): JSONObject = JSONObject()
    .putOrNull("steps", facts.steps?.roundToInt()).putOrNull("distanceM", facts.distanceM?.round(0))
    .putOrNull("activeCaloriesKcal", facts.activeKcal?.round(0))
    .put("stepsSource", JSONObject().putSome("packageName", facts.stepsPackage))
    .put("distanceSource", JSONObject().putSome("packageName", facts.distancePackage))
    .put("exerciseCount", facts.exercises.size).put("exerciseMinutes", (facts.exerciseSeconds / 60).round(0))
