// Stand-in for the app's backend: training plans (generation and recalculation derived from the
// user's own workouts, as the AI service's stand-in), plan days, calendar with a weather stand-in,
// FIT workout files, strength programmes (with one-colour placeholders for their banners) and the
// plan-exercise checklist progress.
package ru.selmevo.standin

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

// ---- seed library: the programme catalogue and its exercises, as the real backend's database holds them ----

private class Move(val code: String, val ru: String, val en: String, val equipment: String, val muscles: List<String>, val seconds: Int? = null)

private val MOVES = listOf(
    Move("squat", "Приседания", "Squat", "none", listOf("legs", "glutes")),
    Move("push_up", "Отжимания", "Push-up", "none", listOf("chest", "arms")),
    Move("lunge", "Выпады", "Lunge", "none", listOf("legs", "glutes")),
    Move("forearm_plank", "Планка на предплечьях", "Forearm plank", "none", listOf("core"), 40),
    Move("glute_bridge", "Ягодичный мостик", "Glute bridge", "none", listOf("glutes")),
    Move("dumbbell_row", "Тяга гантели в наклоне", "Dumbbell row", "dumbbells", listOf("back", "arms")),
    Move("dumbbell_press", "Жим гантелей лёжа", "Dumbbell bench press", "dumbbells", listOf("chest", "arms")),
    Move("goblet_squat", "Гоблет-присед", "Goblet squat", "dumbbells", listOf("legs", "glutes")),
    Move("romanian_deadlift", "Румынская тяга с гантелями", "Dumbbell Romanian deadlift", "dumbbells", listOf("back", "glutes", "legs")),
    Move("shoulder_press", "Жим гантелей стоя", "Standing dumbbell press", "dumbbells", listOf("shoulders", "arms")),
    Move("band_pull_apart", "Разведение резинки", "Band pull-apart", "bands", listOf("back", "shoulders")),
    Move("pull_up", "Подтягивания", "Pull-up", "bar", listOf("back", "arms")),
)
private val EQUIPMENT = listOf("none" to ("Без оборудования" to "No equipment"), "dumbbells" to ("Гантели" to "Dumbbells"),
    "bands" to ("Резинки" to "Bands"), "bar" to ("Турник" to "Pull-up bar"))
private val MUSCLES = listOf("full_body" to ("Всё тело" to "Full body"), "legs" to ("Ноги" to "Legs"), "glutes" to ("Ягодицы" to "Glutes"),
    "chest" to ("Грудь" to "Chest"), "back" to ("Спина" to "Back"), "shoulders" to ("Плечи" to "Shoulders"), "arms" to ("Руки" to "Arms"), "core" to ("Кор" to "Core"))

private fun item(move: Move, sets: Int, min: Int, max: Int, rest: Int) = JSONObject()
    .put("exercise_code", move.code).put("exercise_name", move.ru).put("exercise_name_en", move.en).put("sets", sets)
    .putOrNull("reps_min", if (move.seconds == null) min else null).putOrNull("reps_max", if (move.seconds == null) max else null)
    .putOrNull("duration_seconds", move.seconds).put("per_side", move.code == "lunge").put("rest_seconds", rest).put("notes", "")

private fun program(store: Store, title: String, subtitle: String, level: Int, equipment: String, perWeek: Int, weeks: Int, minutes: Int,
                    days: List<Pair<String, List<Move>>>, owner: Long? = null) = JSONObject()
    .put("id", store.nextId()).put("slug", title.lowercase().replace(Regex("[^a-zа-я0-9]+"), "-")).put("title", title)
    .put("subtitle", subtitle).put("description", "$subtitle. $perWeek × $minutes мин в неделю, $weeks недель.")
    .put("experience_name", listOf("Начальный", "Средний", "Продвинутый")[level - 1]).put("equipment_name", EQUIPMENT.first { it.first == equipment }.second.first)
    .put("days_per_week", perWeek).put("duration_weeks", weeks).put("duration_days", weeks * 7).put("session_minutes", minutes)
    .put("days", jsonArray(days.map { (name, moves) -> JSONObject().put("title", name).put("estimated_minutes", minutes)
        .put("items", jsonArray(moves.map { item(it, 3, 8, 12, 90) })) }))
    .put("equipment_items", jsonArray(days.flatMap { it.second }.map { it.equipment }.distinct().filter { it != "none" }.map { code ->
        EQUIPMENT.first { it.first == code }.second.let { JSONObject().put("name_ru", it.first).put("name_en", it.second).put("requirement", "required") } }))
    .put("audience", "any").put("level", level).put("variants", jsonArray((1..3).map { JSONObject().put("level", it) }))
    .putSome("_owner", owner)

internal fun seedPrograms(store: Store) {
    val m = MOVES.associateBy { it.code }
    store.programs += program(store, "Сила дома: всё тело", "Без оборудования", 1, "none", 3, 6, 35, listOf(
        "День A" to listOf(m.getValue("squat"), m.getValue("push_up"), m.getValue("forearm_plank")),
        "День B" to listOf(m.getValue("lunge"), m.getValue("glute_bridge"), m.getValue("push_up")),
        "День C" to listOf(m.getValue("squat"), m.getValue("glute_bridge"), m.getValue("forearm_plank"))))
    store.programs += program(store, "Гантели: верх и низ", "Гантели дома или в зале", 2, "dumbbells", 4, 8, 45, listOf(
        "Верх" to listOf(m.getValue("dumbbell_press"), m.getValue("dumbbell_row"), m.getValue("shoulder_press")),
        "Низ" to listOf(m.getValue("goblet_squat"), m.getValue("romanian_deadlift"), m.getValue("lunge"))))
}

/** Sets and reps grow with the chosen level (1..3). */
private fun leveled(program: JSONObject, level: Int): JSONObject = program.public().apply {
    put("level", level)
    objects("days").forEach { day -> day.objects("items").forEach {
        it.put("sets", it.optInt("sets") + (level - 1).coerceAtMost(1))
        if (it.num("reps_max") != null) it.put("reps_min", it.optInt("reps_min") + (level - 1) * 2).put("reps_max", it.optInt("reps_max") + (level - 1) * 2)
        if (it.num("duration_seconds") != null) it.put("duration_seconds", it.optInt("duration_seconds") + (level - 1) * 15)
    } }
}

// ---- plans ----

private fun Call.newPlan(title: String, family: String, mode: String, goal: String, fitness: String?): JSONObject = JSONObject()
    .put("plan_id", store.nextId()).put("title", title).put("family", family).put("mode", mode).put("goal_text", goal)
    .put("created_at", Instant.now().toString()).putSome("starting_fitness", fitness?.let { JSONObject().put("description", it) })
    .also { data.plans += it }

private fun Call.finishPlan(plan: JSONObject, summary: String): JSONObject {
    val rows = data.planned.filter { it.optLong("plan_id") == plan.optLong("plan_id") }
    return plan.put("plan_summary", summary).put("workout_count", rows.size)
        .putSome("start_date", rows.mapNotNull { it.str("planned_date") }.minOrNull())
        .putSome("end_date", rows.mapNotNull { it.str("planned_date") }.maxOrNull())
}

internal fun Call.deletePlan(planId: Long) {
    data.plans.removeAll { it.optLong("plan_id") == planId }
    data.planned.removeAll { it.optLong("plan_id") == planId && !it.has("_exercise") }
    data.assignments.filter { it.optLong("plan_id") == planId }.forEach { it.put("status", "cancelled") }
}

private fun Call.activePlans() = data.plans.filter { (it.str("end_date") ?: "9999") >= user.today().toString() }

private fun Call.planned(plan: JSONObject, date: LocalDate, type: String, title: String, minutes: Int, intensity: String,
                         target: String, instructions: String, reason: String, stages: List<JSONObject> = emptyList(), time: String? = null) = JSONObject()
    .put("id", store.nextId()).put("planned_date", date.toString()).putSome("planned_time", time).put("workout_type", type)
    .put("title", title).put("duration_minutes", minutes).put("intensity", intensity).put("target_text", target)
    .put("instructions", instructions).put("reason_text", reason).put("exercises", JSONArray()).put("stages", jsonArray(stages))
    .put("plan_id", plan.optLong("plan_id")).put("created_plan_id", plan.optLong("plan_id")).put("plan_title", plan.optString("title"))
    .put("plan_family", plan.optString("family"))
    .also { data.planned += it }

private fun stage(phase: String, label: String, instruction: String, seconds: Int? = null, meters: Double? = null, pace: IntRange? = null) = JSONObject()
    .put("phase", phase).put("label", label).put("instruction", instruction).putOrNull("durationSeconds", seconds)
    .putOrNull("distanceMeters", meters).putOrNull("paceMin", pace?.first).putOrNull("paceMax", pace?.last).put("coachingCues", JSONArray())

private fun runs(data: UserData, since: LocalDate) = data.visibleExercises().filter {
    (it.localDate() ?: LocalDate.MIN) >= since && isRun(it) && (it.num("distance_m") ?: 0.0) > 500
}

private fun pace(text: Int) = "%d:%02d".format(text / 60, text % 60)

/** Stand-in for AI plan generation: a plan sized from the request text and the user's recent runs. */
private fun Call.generate(body: JSONObject): JSONObject {
    val started = Instant.now()
    val request = body.optString("request").trim()
    // The app appends the starting-fitness form's answers to the user's goal.
    val goal = request.substringBefore("\nStarting fitness").trim()
    if (goal.isEmpty()) throw HttpError(400, tr("Опишите цель плана", "Describe the plan goal"), JSONObject().put("reason", "empty_request"))
    body.optJSONArray("replacePlanIds")?.strings()?.mapNotNull { it.toLongOrNull() }?.forEach { deletePlan(it) }
    val lower = goal.lowercase()
    val strength = Regex("сил|зал|гантел|strength|gym|weight").containsMatchIn(lower)
    val perWeek = Regex("(\\d)\\s*(раз|трен|дн|times|days|sessions)").find(lower)?.groupValues?.get(1)?.toInt()?.coerceIn(2, 6) ?: 3
    val weeks = Regex("(\\d+)\\s*(недел|week)").find(lower)?.groupValues?.get(1)?.toInt()
        ?: Regex("(\\d+)\\s*(месяц|month)").find(lower)?.groupValues?.get(1)?.toInt()?.times(4) ?: 4
    val recent = runs(data, user.today().minusDays(90))
    val paceNow = recent.takeIf { it.isNotEmpty() }?.let { rows -> (rows.sumOf { it.optDouble("duration_seconds") } / rows.sumOf { it.optDouble("distance_m") } * 1000).roundToInt() } ?: 390
    val runMinutes = recent.takeIf { it.isNotEmpty() }?.map { it.optDouble("duration_seconds") / 60 }?.average()?.roundToInt()?.coerceIn(20, 90) ?: 30
    val longKm = recent.takeIf { it.isNotEmpty() }?.maxOf { it.optDouble("distance_m") / 1000 }?.let { (it * 1.1 * 2).roundToInt() / 2.0 }?.coerceIn(3.0, 30.0) ?: 5.0
    val fitness = if (recent.isEmpty()) tr("Пробежек за 90 дней нет: старт с базового объёма.", "No runs in 90 days: starting from a base volume.")
    else tr("За 90 дней ${recent.size} пробежек, средний темп ${pace(paceNow)}/км, обычно $runMinutes мин.", "${recent.size} runs in 90 days, average pace ${pace(paceNow)}/km, usually $runMinutes min.")
    // Running plans are of the family the app knows as "tempo" (easy runs and intervals).
    val plan = newPlan(goal.take(60), if (strength) "strength" else "tempo", "generated", goal, fitness)
    val offsets = mapOf(2 to listOf(0, 3), 3 to listOf(0, 2, 4), 4 to listOf(0, 2, 4, 6), 5 to listOf(0, 1, 3, 4, 5), 6 to listOf(0, 1, 2, 3, 4, 5)).getValue(perWeek)
    val start = user.today().plusDays(1)
    val bodyweight = MOVES.filter { it.equipment == "none" }
    for (week in 0 until weeks.coerceIn(1, 16)) offsets.forEachIndexed { index, offset ->
        val date = start.plusDays(week * 7L + offset)
        val grow = 1 + week * 0.05
        if (strength) {
            val moves = (0 until 4).map { bodyweight[(index + it + week) % bodyweight.size] }
            val lines = moves.map { "${tr(it.ru, it.en)} — 3 × ${it.seconds?.let { s -> "$s ${tr("с", "s")}" } ?: "10–12"}, ${tr("отдых", "rest")} 90 ${tr("с", "s")}" }
            planned(plan, date, "strength", tr("Силовая: всё тело", "Strength: full body"), 40, "moderate", tr("3 круга", "3 rounds"),
                lines.joinToString("\n"), tr("Неделя ${week + 1}: равномерная силовая нагрузка.", "Week ${week + 1}: steady strength work."))
                // The same lines as structured steps (catalogue ids), as the app's checklist reads them.
                .put("exercises", jsonArray(moves.zip(lines) { move, line -> JSONObject().put("id", move.code).put("sets", 3).put("restSeconds", 90)
                    .put("instruction", line).putOrNull("durationSeconds", move.seconds)
                    .putOrNull("repsMin", if (move.seconds == null) 10 else null).putOrNull("repsMax", if (move.seconds == null) 12 else null) }))
        } else if (index == offsets.lastIndex) {
            val km = (longKm * grow * 2).roundToInt() / 2.0
            val band = (paceNow * 1.05).roundToInt()..(paceNow * 1.15).roundToInt()
            planned(plan, date, "running", tr("Длительный бег $km км", "Long run $km km"), (km * paceNow * 1.1 / 60).roundToInt(), "easy",
                tr("Темп ${pace(band.first)}–${pace(band.last)}/км", "Pace ${pace(band.first)}–${pace(band.last)}/km"),
                tr("Ровный лёгкий бег, можно разговаривать.", "Steady easy run, conversational."), tr("Объём недели ${week + 1}.", "Week ${week + 1} volume."),
                listOf(stage("warmup", tr("Разминка", "Warm-up"), tr("Шаг и лёгкий бег", "Walk and jog"), 600),
                    stage("work", tr("Длительный", "Long run"), tr("Держите темп в коридоре", "Keep the pace band"), meters = km * 1000, pace = band),
                    stage("cooldown", tr("Заминка", "Cool-down"), tr("Шаг", "Walk"), 300)))
        } else if (index == 1 && perWeek >= 3) {
            val repeats = (4 + week / 2).coerceAtMost(8)
            planned(plan, date, "running", tr("Интервалы $repeats × 3 мин", "Intervals $repeats × 3 min"), 20 + repeats * 5, "hard",
                tr("Быстрые отрезки быстрее ${pace((paceNow * 0.9).roundToInt())}/км", "Fast reps under ${pace((paceNow * 0.9).roundToInt())}/km"),
                tr("3 минуты быстро, 2 минуты трусцой.", "3 minutes fast, 2 minutes jog."), tr("Развитие скорости.", "Speed work."),
                listOf(stage("warmup", tr("Разминка", "Warm-up"), tr("Лёгкий бег", "Easy jog"), 600)) +
                    (1..repeats).flatMap { listOf(stage("work", tr("Отрезок $it", "Rep $it"), tr("Быстро", "Fast"), 180), stage("rest", tr("Отдых", "Recovery"), tr("Трусца", "Jog"), 120)) } +
                    stage("cooldown", tr("Заминка", "Cool-down"), tr("Шаг", "Walk"), 300))
        } else {
            val minutes = (runMinutes * grow).roundToInt()
            planned(plan, date, "running", tr("Лёгкий бег $minutes мин", "Easy run $minutes min"), minutes + 10, "easy",
                tr("Пульс в лёгкой зоне", "Easy heart-rate zone"), tr("Спокойный бег.", "Relaxed running."), tr("Аэробная база.", "Aerobic base."),
                listOf(stage("warmup", tr("Разминка", "Warm-up"), tr("Шаг", "Walk"), 300), stage("work", tr("Бег", "Run"), tr("Спокойно", "Easy"), minutes * 60),
                    stage("cooldown", tr("Заминка", "Cool-down"), tr("Шаг", "Walk"), 300)))
        }
    }
    val summary = tr("$weeks нед., $perWeek тренировки в неделю. $fitness", "$weeks weeks, $perWeek workouts a week. $fitness")
    finishPlan(plan, summary)
    store.aiRequest(user.id, "training_plan", "manual", request + fitness, plan.toString(), started)
    return JSONObject().put("summary", summary).put("workoutCount", plan.optInt("workout_count")).putSome("endDate", plan.str("end_date"))
        .put("planId", plan.optLong("plan_id")).put("planIds", jsonArray(listOf(plan.optLong("plan_id"))))
}

/** Stand-in for AI recalculation: future workouts get shorter after hard feedback or on request, longer on request. */
private fun Call.recalculate(body: JSONObject): JSONObject {
    val started = Instant.now()
    val ids = body.optJSONArray("planIds")?.strings()?.mapNotNull { it.toLongOrNull() }?.toSet()
    val plans = activePlans().filter { ids == null || it.optLong("plan_id") in ids }
    if (plans.isEmpty()) return JSONObject().put("changed", false).put("reason", "no_active_plan")
    val ask = body.optString("adjustmentRequest").lowercase()
    val hard = body.optJSONArray("workoutFeedback")?.objects().orEmpty().any { it.optInt("effort") >= 8 || it.optInt("fatigue") >= 8 || it.optInt("discomfort") >= 4 }
    val factor = when {
        Regex("легче|меньше|устал|easier|less|tired").containsMatchIn(ask) || hard -> 0.85
        Regex("тяжелее|больше|сложнее|harder|more").containsMatchIn(ask) -> 1.1
        else -> return JSONObject().put("changed", false).put("reason", tr("Отзывы и пожелание не требуют изменений: план оставлен как есть.",
            "Your feedback and request need no change: the plan stays as it is."))
    }
    val reason = if (factor < 1) tr("Нагрузка снижена по вашим отзывам", "Load lowered after your feedback") else tr("Нагрузка повышена по запросу", "Load raised on request")
    val planIds = plans.map { it.optLong("plan_id") }.toSet()
    val future = data.planned.filter { it.optLong("plan_id") in planIds && !it.has("_exercise") && (it.str("planned_date") ?: "") > user.today().toString() }
    future.forEach { row ->
        row.put("duration_minutes", (row.optInt("duration_minutes") * factor).roundToInt()).put("adaptation_reason", reason)
        row.objects("stages").filter { it.optString("phase") == "work" }.forEach { s ->
            s.num("durationSeconds")?.let { s.put("durationSeconds", (it * factor).roundToInt()) }
            s.num("distanceMeters")?.let { s.put("distanceMeters", (it * factor / 100).roundToInt() * 100.0) }
        }
    }
    store.aiRequest(user.id, "training_plan_recalculation", "manual", body.toString(), reason, started)
    return JSONObject().put("changed", future.isNotEmpty())
        .put("reason", if (future.isEmpty()) tr("В плане не осталось будущих тренировок.", "The plan has no future workouts left.") else reason)
}

// ---- weather stand-in: a seasonal curve for the user's latitude with day-to-day variation ----

private fun Call.weather(date: LocalDate): JSONObject? {
    val today = user.today()
    if (!user.weatherConfigured() || date < today || date > today.plusDays(6)) return null
    val lat = user.profile.num("weatherLatitude") ?: 55.75
    val seed = abs((user.profile.optString("weatherCity") + date).hashCode())
    val season = cos(2 * PI * (date.dayOfYear - 15 + if (lat < 0) 182 else 0) / 365.0)
    val mean = 30 - 0.45 * abs(lat) - 0.2 * abs(lat) * season + (seed % 7 - 3)
    val rain = seed % 90
    return JSONObject()
        .put("conditions", when { rain >= 60 && mean < 1 -> "snow"; rain >= 60 -> "rain"; rain >= 35 -> "cloudy"; rain >= 20 -> "partly_cloudy"; else -> "clear" })
        .put("temperatureC", JSONObject().put("min", (mean - 4).roundToInt()).put("max", (mean + 4).roundToInt()))
        .put("precipitationProbabilityPercent", rain).put("windMaxKmh", 5 + seed % 25)
}

// ---- FIT workout file (Garmin FIT protocol: file_id, workout, workout_step) ----

private fun fitFile(workout: JSONObject): ByteArray {
    val records = ByteArrayOutputStream()
    fun le(value: Long, size: Int) = repeat(size) { records.write(((value shr (8 * it)) and 0xFF).toInt()) }
    fun define(local: Int, global: Int, fields: List<Triple<Int, Int, Int>>) {
        records.write(0x40 or local); records.write(0); records.write(0); le(global.toLong(), 2); records.write(fields.size)
        fields.forEach { (number, size, type) -> records.write(number); records.write(size); records.write(type) }
    }
    val created = Instant.now().epochSecond - 631_065_600
    define(0, 0, listOf(Triple(0, 1, 0x00), Triple(1, 2, 0x84), Triple(2, 2, 0x84), Triple(4, 4, 0x86)))
    records.write(0); le(5, 1); le(255, 2); le(0, 2); le(created, 4)
    val stages = workout.objects("stages")
    val steps = stages.ifEmpty { listOf(stage("work", workout.optString("title"), "", workout.optInt("duration_minutes", 30) * 60)) }
    // At most 31 bytes of UTF-8 and the closing zero, cut between characters.
    val name = generateSequence(workout.optString("title")) { it.dropLast(1) }.first { it.toByteArray().size <= 31 }.toByteArray().copyOf(32)
    define(1, 26, listOf(Triple(8, 32, 0x07), Triple(4, 1, 0x00), Triple(6, 2, 0x84)))
    records.write(1); records.write(name); le(if (workout.optString("workout_type").contains("run")) 1 else 10, 1); le(steps.size.toLong(), 2)
    define(2, 27, listOf(Triple(254, 2, 0x84), Triple(1, 1, 0x00), Triple(2, 4, 0x86), Triple(3, 1, 0x00), Triple(5, 4, 0x86), Triple(6, 4, 0x86), Triple(7, 1, 0x00)))
    steps.forEachIndexed { index, step ->
        val meters = step.num("distanceMeters")
        records.write(2); le(index.toLong(), 2)
        if (meters != null) { le(1, 1); le((meters * 100).toLong(), 4) } else { le(0, 1); le(step.optLong("durationSeconds") * 1000, 4) }
        val paceMin = step.num("paceMin"); val paceMax = step.num("paceMax")
        // Speed targets are in mm/s; the slower pace gives the lower speed.
        if (paceMin != null && paceMax != null) { le(0, 1); le((1_000_000 / paceMax).toLong(), 4); le((1_000_000 / paceMin).toLong(), 4) }
        else { le(2, 1); le(0, 4); le(0, 4) }
        le(mapOf("work" to 0L, "rest" to 1L, "warmup" to 2L, "cooldown" to 3L)[step.optString("phase")] ?: 0L, 1)
    }
    val body = records.toByteArray()
    val header = ByteArrayOutputStream().apply {
        write(14); write(0x20); write(2132 and 0xFF); write(2132 shr 8)
        (0 until 4).forEach { write((body.size shr (8 * it)) and 0xFF) }
        write(".FIT".toByteArray())
    }.toByteArray()
    val headerCrc = fitCrc(header)
    val file = header + byteArrayOf((headerCrc and 0xFF).toByte(), (headerCrc shr 8).toByte()) + body
    val crc = fitCrc(file.copyOfRange(14, file.size))
    return file + byteArrayOf((crc and 0xFF).toByte(), (crc shr 8).toByte())
}

private val CRC_TABLE = intArrayOf(0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401, 0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400)

private fun fitCrc(bytes: ByteArray): Int = bytes.fold(0) { acc, byte ->
    val b = byte.toInt() and 0xFF
    var crc = acc
    var tmp = CRC_TABLE[crc and 0xF]; crc = (crc shr 4) and 0x0FFF; crc = crc xor tmp xor CRC_TABLE[b and 0xF]
    tmp = CRC_TABLE[crc and 0xF]; crc = (crc shr 4) and 0x0FFF; crc xor tmp xor CRC_TABLE[(b shr 4) and 0xF]
}

// ---- strength programmes ----

private fun Call.programById(id: Long) = store.programs.firstOrNull { it.optLong("id") == id && (it.num("_owner") == null || it.optLong("_owner") == user.id) }
    ?: throw HttpError(404, tr("Программа не найдена", "Programme not found"))

private fun Call.programWorkout(program: JSONObject, dayIndex: Int, date: LocalDate, time: String?, plan: JSONObject): JSONObject {
    val day = program.objects("days")[dayIndex % program.objects("days").size]
    val lines = day.objects("items").mapIndexed { i, it ->
        val amount = it.num("duration_seconds")?.let { s -> "${s.toInt()} ${tr("с", "s")}" } ?: "${it.optInt("reps_min")}–${it.optInt("reps_max")}"
        "${i + 1}. ${if (russian) it.optString("exercise_name") else it.optString("exercise_name_en")} — ${it.optInt("sets")} × $amount, ${tr("отдых", "rest")} ${it.optInt("rest_seconds")} ${tr("с", "s")}"
    }
    return planned(plan, date, "strength", "${program.optString("title")}: ${day.optString("title")}", day.optInt("estimated_minutes", 40), "moderate",
        tr("${lines.size} упражнения", "${lines.size} exercises"), lines.joinToString("\n"), program.optString("subtitle"), time = time)
        // The structured exercises the guided player plays; each instruction is a line of the text.
        .put("exercises", jsonArray(day.objects("items").mapIndexed { i, it -> JSONObject().put("phase", "work").put("id", it.optString("exercise_code"))
            .put("sets", it.optInt("sets")).putOrNull("repsMin", it.num("reps_min")?.toInt()).putOrNull("repsMax", it.num("reps_max")?.toInt())
            .putOrNull("durationSeconds", it.num("duration_seconds")?.toInt()).put("restSeconds", it.optInt("rest_seconds")).put("instruction", lines[i]) }))
}

internal fun Routes.trainingRoutes() {
    get("/api/v1/training-plan/day/{date}") { call ->
        val date = parseDate(call.params[0]) ?: throw HttpError(400, "Некорректная дата")
        JSONObject().put("date", date.toString()).put("workouts", jsonArray(call.data.planned
            .filter { it.str("planned_date") == date.toString() && !it.has("_exercise") }.sortedBy { it.str("planned_time") ?: "" }.map { it.public() }))
    }

    get("/api/v1/training-plan/active") { call ->
        val plans = call.activePlans().map { it.public() }
        JSONObject().put("plan", plans.firstOrNull() ?: JSONObject.NULL).put("plans", jsonArray(plans))
    }

    get("/api/v1/training-plan/calendar") { call ->
        val from = parseDate(call.q("from")) ?: throw HttpError(400, "Нужны даты from и to")
        val to = parseDate(call.q("to")) ?: throw HttpError(400, "Нужны даты from и to")
        if (to < from || to > from.plusDays(120)) throw HttpError(400, "Слишком большой период")
        val days = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.mapNotNull { date ->
            val rows = call.data.planned.filter { it.str("planned_date") == date.toString() }
            val open = rows.filter { !it.has("_exercise") }
            val weather = call.weather(date)
            if (rows.isEmpty() && weather == null) null
            else JSONObject().put("date", date.toString()).put("workoutCount", open.size)
                .put("workoutTypes", jsonArray(open.map { it.optString("workout_type") }))
                .putOrNull("weather", weather).put("completedPlanCount", rows.size - open.size)
                .put("reviewRemainingCount", open.size).put("reviewCompletedCount", rows.size - open.size)
        }.toList()
        JSONObject().put("days", jsonArray(days))
    }

    post("/api/v1/training-plan/generate") { call -> call.generate(call.json()) }
    post("/api/v1/training-plan/recalculate") { call -> call.recalculate(call.json()) }

    delete("/api/v1/training-plan/{id}") { call ->
        val id = call.id()
        if (call.data.plans.none { it.optLong("plan_id") == id }) throw HttpError(404, call.tr("План не найден", "Plan not found"))
        call.deletePlan(id)
        JSONObject().put("ok", true).put("deleted", id)
    }

    get("/api/v1/training-plan/workout/{id}/fit") { call ->
        val workout = call.data.planned.firstOrNull { it.optLong("id") == call.id() } ?: throw HttpError(404, call.tr("Тренировка не найдена", "Workout not found"))
        val name = URLEncoder.encode(workout.optString("title").replace(Regex("[\\\\/:*?\"<>|]"), " ").take(60) + ".fit", Charsets.UTF_8).replace("+", "%20")
        Reply(200, fitFile(workout), "application/vnd.ant.fit", mapOf("Content-Disposition" to "attachment; filename=\"$name\""))
    }

    get("/api/v1/training-plan/workout/{id}/exercise-progress") { call ->
        val workout = call.data.planned.firstOrNull { it.optLong("id") == call.id() } ?: throw HttpError(404, "Тренировка не найдена")
        val progress = call.data.progress[workout.optLong("id")] ?: JSONObject()
        // The hash the app last sent for this plan, else the fingerprint of the plan text.
        JSONObject(progress.toString()).put("workoutId", workout.optLong("id"))
            .put("planHash", if (progress.has("planHash")) progress.optString("planHash") else sha256Hex(workout.optString("instructions")))
    }

    post("/api/v1/training-plan/workout/{id}/exercise-progress") { call ->
        val workout = call.data.planned.firstOrNull { it.optLong("id") == call.id() } ?: throw HttpError(404, "Тренировка не найдена")
        val progress = call.data.progress.getOrPut(workout.optLong("id")) { JSONObject() }
        val body = call.json()
        body.keyList().forEach { progress.put(it, body.get(it)) }
        // Each step keeps its own latest update, so ticking one doesn't hide another.
        progress.put("steps", (progress.optJSONObject("steps") ?: JSONObject()).put(body.optInt("stepIndex").toString(), body))
        progress.put("updatedAt", Instant.now().toString())
        JSONObject(progress.toString()).put("ok", true)
    }

    get("/api/v1/strength-programs") { call ->
        call.user
        JSONObject().put("programs", jsonArray(call.store.programs.filter { it.num("_owner") == null || it.optLong("_owner") == call.user.id }.map { it.public() }))
    }

    // The banner art can't be had: each banner a programme card names (the constructor card's too) is a
    // plain one-colour PNG, which BitmapFactory decodes whatever the name's extension.
    get("/program-banners/{name}") { call ->
        val named = call.store.programs.mapNotNull { it.str("banner_url") } + "/program-banners/constructor.webp"
        if (call.path !in named) throw HttpError(404, "Не найдено")
        val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 64, 36, IntArray(64 * 36) { 0x087BFA }, 0, 64) }
        Reply(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
    }

    get("/api/v1/strength-programs/options") { call ->
        call.user
        fun rows(list: List<Pair<String, Pair<String, String>>>) = jsonArray(list.map { (code, names) -> JSONObject().put("code", code).put("name_ru", names.first).put("name_en", names.second) })
        JSONObject().put("equipment", rows(EQUIPMENT)).put("muscles", rows(MUSCLES))
    }

    get("/api/v1/strength-programs/active") { call ->
        JSONObject().put("assignments", jsonArray(call.data.assignments.filter { it.optString("status") == "active" }.map { it.public() }))
    }

    post("/api/v1/strength-programs/construct") { call ->
        val body = call.json()
        val equipment = (body.optJSONArray("equipment")?.strings().orEmpty() + "none").toSet()
        val muscles = body.optJSONArray("muscles")?.strings().orEmpty().toSet()
        val level = body.optInt("level", 1).coerceIn(1, 3)
        val moves = MOVES.filter { it.equipment in equipment && ("full_body" in muscles || muscles.isEmpty() || it.muscles.any(muscles::contains)) }
        if (moves.size < 2) throw HttpError(400, call.tr("Для выбранного мало упражнений", "Too few exercises for this choice"))
        val title = call.tr("Моя программа", "My programme") + ": " + muscles.ifEmpty { setOf("full_body") }
            .joinToString(", ") { code -> MUSCLES.first { it.first == code }.second.let { call.tr(it.first, it.second) }.lowercase() }
        val days = (0 until 3).map { d -> call.tr("День ${d + 1}", "Day ${d + 1}") to (0 until minOf(4, moves.size)).map { moves[(d + it) % moves.size] } }
        val program = program(call.store, title, call.tr("Собрана под ваш инвентарь", "Built for your equipment"), level,
            equipment.firstOrNull { it != "none" } ?: "none", 3, 6, 40, days, call.user.id)
        call.store.programs += program
        JSONObject().put("programId", program.optLong("id"))
    }

    post("/api/v1/strength-programs/assignments/{id}/cancel") { call ->
        val assignment = call.data.assignments.firstOrNull { it.optLong("id") == call.id() } ?: throw HttpError(404, "Назначение не найдено")
        call.deletePlan(assignment.optLong("plan_id"))
        assignment.put("status", "cancelled")
        JSONObject().put("ok", true)
    }

    post("/api/v1/strength-programs/assignments/{id}/next") { call ->
        val assignment = call.data.assignments.firstOrNull { it.optLong("id") == call.id() && it.optString("status") == "active" }
            ?: throw HttpError(404, "Назначение не найдено")
        val today = call.user.today()
        val open = call.data.planned.firstOrNull { it.optLong("_assignment") == assignment.optLong("id") && !it.has("_exercise") }
        val workout = open?.put("planned_date", today.toString()) ?: run {
            val plan = call.data.plans.firstOrNull { it.optLong("plan_id") == assignment.optLong("plan_id") } ?: throw HttpError(404, "План не найден")
            call.programWorkout(leveled(call.programById(assignment.optLong("program_id")), assignment.optInt("level", 1)),
                assignment.optInt("completed_sessions"), today, null, plan).put("_assignment", assignment.optLong("id"))
        }
        JSONObject().put("workout", workout.public())
    }

    get("/api/v1/strength-programs/{id}") { call ->
        JSONObject().put("program", leveled(call.programById(call.id()), call.q("level")?.toIntOrNull()?.coerceIn(1, 3) ?: 1))
    }

    post("/api/v1/strength-programs/{id}/assign") { call ->
        val body = call.json()
        val level = body.optInt("level", 1).coerceIn(1, 3)
        val program = leveled(call.programById(call.id()), level)
        if (body.optString("existingPlanPolicy") == "replace") body.optJSONArray("replacePlanIds")?.strings()?.mapNotNull { it.toLongOrNull() }?.forEach { call.deletePlan(it) }
        val plan = call.newPlan(program.optString("title"), "strength", body.optString("mode", "calendar"), program.optString("description"), null)
        if (body.optString("mode") == "sequential") {
            val total = program.optInt("days_per_week") * program.optInt("duration_weeks")
            val assignment = JSONObject().put("id", call.store.nextId()).put("program_id", program.optLong("id")).put("plan_id", plan.optLong("plan_id"))
                .put("title", program.optString("title")).put("level", level).put("status", "active")
                .put("completed_sessions", 0).put("total_sessions", total).put("skipped_sessions", 0)
            call.data.assignments += assignment
            call.finishPlan(plan, program.optString("subtitle"))
            return@post JSONObject().put("assignmentId", assignment.optLong("id"))
        }
        val weekdays = body.optJSONArray("weekdays")?.strings()?.mapNotNull { it.toIntOrNull() }?.filter { it in 1..7 }?.toSet().orEmpty()
        if (weekdays.isEmpty()) throw HttpError(400, call.tr("Выберите дни недели", "Choose weekdays"))
        val start = parseDate(body.str("startDate")) ?: call.user.today()
        val times = body.optJSONObject("timesByWeekday")
        var index = 0
        generateSequence(start) { it.plusDays(1) }.takeWhile { it < start.plusWeeks(program.optLong("duration_weeks", 6)) }
            .filter { it.dayOfWeek.value in weekdays }
            .forEach { date -> call.programWorkout(program, index++, date, times?.str(date.dayOfWeek.value.toString()) ?: body.str("time"), plan) }
        call.finishPlan(plan, program.optString("subtitle"))
        JSONObject().put("created", index > 0).put("sessionCount", index).putSome("firstDate", plan.str("start_date")).putSome("endDate", plan.str("end_date"))
    }
}
