// Stand-in for the app's backend: food diary and the answers an AI service would give (daily
// summary, diet analysis, food estimates, manual-activity chat, birthday greeting). The stand-in
// derives plain values from the stored data and logs each as an AI request for the admin journal.
package ru.selmevo.standin

import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/** Energy and macros per gram: the user's own entries for that food, else all their entries, else a mixed meal. */
private fun Call.perGram(name: String?): DoubleArray {
    val items = data.food.flatMap { it.objects("items") }.filter { (it.num("grams") ?: 0.0) > 0 }
    val same = items.filter { name != null && it.str("name").equals(name, ignoreCase = true) }
    val basis = same.ifEmpty { items }
    if (basis.isEmpty()) return doubleArrayOf(1.5, 0.075, 0.05, 0.1875)
    val grams = basis.sumOf { it.optDouble("grams") }
    return listOf("kcal", "proteinG", "fatG", "carbsG").map { key -> basis.sumOf { it.num(key) ?: 0.0 } / grams }.toDoubleArray()
}

private fun Call.foodItem(name: String, grams: Double, given: JSONObject? = null): JSONObject {
    val rate = perGram(name)
    fun value(key: String, index: Int) = given?.num(key) ?: (rate[index] * grams)
    return JSONObject().put("id", store.nextId().toInt()).put("name", name).put("grams", grams.round(0))
        .put("kcal", value("kcal", 0).round(0)).put("proteinG", value("proteinG", 1).round()).put("fatG", value("fatG", 2).round())
        .put("carbsG", value("carbsG", 3).round())
}

private fun Call.diary(date: LocalDate): JSONObject {
    val facts = day(date)
    val entries = facts.food.sortedBy { it.str("capturedAt") }
    return JSONObject().put("date", date.toString())
        .put("entries", jsonArray(entries.map { it.public() }))
        .put("items", jsonArray(entries.flatMap { entry -> entry.objects("items").map { JSONObject(it.toString()).put("requestId", entry.optString("requestId")) } }))
        .put("intakeKcal", facts.intakeKcal.round(0))
        .put("proteinG", facts.macro("proteinG").round()).put("fatG", facts.macro("fatG").round()).put("carbsG", facts.macro("carbsG").round())
        .put("energy", energy(facts))
        .putOrNull("nutritionTarget", nutritionTarget())
}

/** Loads and recovery on the app's 0..10 scale, from the day's facts. */
internal fun Call.dailySummary(date: LocalDate, trigger: String, tone: String): JSONObject {
    val started = Instant.now()
    val facts = day(date)
    val minutes = facts.exerciseSeconds / 60
    val steps = facts.steps ?: 0.0
    val physical = (minutes / 12 + steps / 2500).coerceIn(0.0, 10.0).roundToInt()
    val mental = (facts.events.maxOfOrNull { it.optInt("mentalLoad") } ?: 2).coerceIn(0, 10)
    val sleep = facts.sleepMinutes
    val recovery = sleep?.let {
        val restingPenalty = facts.restingHr?.let { hr -> (hr - 55).coerceAtLeast(0.0) / 5 } ?: 0.0
        (it / 480 * 8.5 + 1.5 - restingPenalty).coerceIn(0.0, 10.0).roundToInt()
    }
    val flags = buildList {
        if (sleep != null && sleep < 360) add("short_sleep")
        if (physical >= 7) add("high_physical_load")
        if (steps < 3000 && minutes < 10) add("low_activity")
    }
    val hours = sleep?.let { "%.1f".format(it / 60) }
    val summary = tr(
        "За ${date}: шагов ${steps.roundToInt()}, тренировок ${facts.exercises.size} (${minutes.roundToInt()} мин)" + (hours?.let { ", сон $it ч" } ?: "") + ".",
        "On $date: ${steps.roundToInt()} steps, ${facts.exercises.size} workouts (${minutes.roundToInt()} min)" + (hours?.let { ", sleep $it h" } ?: "") + ".",
    )
    val recommendation = when {
        recovery != null && recovery < 5 -> tr("Восстановление низкое: сегодня лучше лёгкая активность и ранний сон.", "Recovery is low: keep today light and go to bed early.")
        physical >= 7 -> tr("Нагрузка уже высокая: оставьте время на отдых.", "The load is already high: leave time to rest.")
        else -> if (tone == "strict") tr("Запас есть: выполните запланированную тренировку полностью.", "You have room: complete the planned workout in full.")
        else tr("Самочувствие позволяет двигаться: добавьте прогулку или тренировку по плану.", "You have room to move: add a walk or the planned workout.")
    }
    val coverage = listOf(facts.steps, facts.sleepMinutes, facts.restingHr).count { it != null } / 3.0
    val result = JSONObject().put("overall_load", (physical * 0.7 + mental * 0.3).roundToInt()).put("physical_load", physical)
        .put("mental_load", mental).putOrNull("recovery_score", recovery).put("summary", summary).put("recommendation", recommendation)
        .put("flags", jsonArray(flags)).put("confidence", (0.4 + coverage * 0.5).round(2))
    data.summaries[date.toString()] = result
    store.aiRequest(user.id, "daily_health_summary", trigger, "steps=$steps minutes=$minutes sleep=$sleep resting=${facts.restingHr} events=${facts.events.size} tone=$tone", result.toString(), started)
    return result
}

private fun Call.macroRow(recorded: List<Double>, target: Double?, days: Int): JSONObject {
    val mean = recorded.takeIf { it.isNotEmpty() }?.average()
    val partial = recorded.size < days
    val difference = if (mean != null && target != null) mean - target else null
    val percent = if (difference != null && target != null && target > 0) difference / target * 100 else null
    return JSONObject().putOrNull("recordedMeanG", mean?.round()).putOrNull("targetG", target).putOrNull("differenceG", difference?.round())
        .putOrNull("differencePercent", percent?.round(0)).put("partial", partial).put("recordedDays", recorded.size)
        .put("status", when {
            mean == null || partial && recorded.size < 3 -> "partial"
            abs(percent ?: 0.0) <= 10 -> "at_target"
            (percent ?: 0.0) < 0 -> "below"
            else -> "above"
        })
}

/** The diary entry a change names; a stale revision (0 = unknown) is refused. */
private fun Call.foodEntry(body: JSONObject): JSONObject {
    val entry = data.food.firstOrNull { it.str("requestId") == body.str("requestId") } ?: throw HttpError(404, "Запись не найдена")
    if (body.has("revision") && body.optInt("revision") != 0 && body.optInt("revision") != entry.optInt("revision")) {
        throw HttpError(409, "Запись уже изменилась")
    }
    return entry
}

internal fun Routes.coachRoutes() {
    get("/api/v1/food-diary") { call -> call.diary(call.q("date")?.let(::parseDate) ?: call.user.today()) }

    post("/api/v1/food-diary") { call ->
        val body = call.json()
        val started = Instant.now()
        val date = parseDate(body.str("date")) ?: call.user.today()
        val requestId = body.str("requestId") ?: throw HttpError(400, "Нет requestId")
        val existing = call.data.food.firstOrNull { it.str("requestId") == requestId }
        if (existing == null) {
            val manual = body.str("mode") == "manual" || body.has("name")
            val items = if (manual) {
                val grams = body.num("grams") ?: throw HttpError(400, call.tr("Укажите вес порции", "Enter the portion weight"))
                listOf(call.foodItem(body.str("name") ?: call.tr("Блюдо", "Dish"), grams, body))
            } else {
                val regions = body.objects("regions")
                if (regions.isEmpty()) listOf(call.foodItem(call.tr("Блюдо", "Dish"), 350.0))
                else regions.mapIndexed { index, region ->
                    val grams = maxOf(20.0, (region.num("percent") ?: 20.0) * 5) * maxOf(1, region.optInt("count", 1))
                    call.foodItem(region.str("name") ?: call.tr("Блюдо ${index + 1}", "Dish ${index + 1}"), grams)
                }
            }
            val entry = JSONObject().put("requestId", requestId).put("date", date.toString())
                .put("source", if (manual) "manual" else "photo").put("mode", body.optString("mode", if (manual) "manual" else "regions"))
                .put("status", "ready").put("capturedAt", body.str("capturedAt") ?: Instant.now().toString()).put("revision", 1)
                .put("items", jsonArray(items)).put("createdAt", Instant.now().toString())
            call.data.food += entry
            val purpose = when { manual -> "food_text"; body.str("mode") == "whole_photo" -> "food_whole_photo"; else -> "food_photo" }
            call.store.aiRequest(call.user.id, purpose, "upload", body.toString().take(2000), entry.toString(), started)
        }
        call.diary(date).put("ok", true).put("entry", (existing ?: call.data.food.last()).public())
    }

    // Portion correction from the diary: name, weight and total kcal; the macros follow the weight.
    put("/api/v1/food-diary") { call ->
        val body = call.json()
        val entry = call.foodEntry(body)
        val item = entry.objects("items").firstOrNull { it.optInt("id") == body.optInt("itemId") } ?: throw HttpError(404, "Запись не найдена")
        val grams = body.num("grams") ?: throw HttpError(400, call.tr("Укажите вес порции", "Enter the portion weight"))
        val scale = item.num("grams")?.takeIf { it > 0 }?.let { grams / it } ?: 1.0
        listOf("proteinG", "fatG", "carbsG").forEach { key -> item.num(key)?.let { item.put(key, (it * scale).round()) } }
        item.put("name", body.str("name") ?: item.optString("name")).put("grams", grams.round(0))
        body.num("kcal")?.let { item.put("kcal", it.round(0)) }
        entry.put("revision", entry.optInt("revision") + 1)
        call.diary(parseDate(entry.str("date")) ?: call.user.today()).put("ok", true)
    }

    delete("/api/v1/food-diary") { call ->
        val body = call.json()
        val entry = call.foodEntry(body)
        val items = entry.objects("items").filter { it.optInt("id") != body.optInt("itemId") }
        if (items.isEmpty()) call.data.food.remove(entry)
        else entry.put("items", jsonArray(items)).put("revision", entry.optInt("revision") + 1)
        call.diary(parseDate(entry.str("date")) ?: call.user.today()).put("ok", true)
    }

    get("/api/v1/summary/today") { call ->
        val summary = call.data.summaries[call.user.today().toString()]
        JSONObject().put("summary", summary?.let { JSONObject().put("structured_data", it).put("created_at", sqlTime(Instant.now())) } ?: JSONObject.NULL)
    }

    post("/api/v1/summary/today") { call ->
        val body = call.json()
        JSONObject().put("summary", call.dailySummary(call.user.today(), body.optString("requestTrigger", "manual"), body.optString("analysisTone")))
    }

    post("/api/v1/diet-analysis") { call ->
        val started = Instant.now()
        val user = call.user
        val to = user.today().minusDays(1)
        val from = to.minusDays(13)
        val days = (0L..13L).map { call.day(from.plusDays(it)) }
        val foodDays = days.filter { it.food.isNotEmpty() }
        val target = call.nutritionTarget()
        val goal = user.profile.str("nutritionGoal") ?: "maintain"
        val macros = JSONObject()
        listOf("proteinG", "fatG", "carbsG").forEach { key -> macros.put(key, call.macroRow(foodDays.map { it.macro(key) }, target?.num(key), days.size)) }
        val result = JSONObject().put("from", from.toString()).put("to", to.toString()).put("goal", goal)
            .put("coverage", JSONObject().put("foodDays", foodDays.size).put("weightDays", days.count { it.weightKg != null })
                .put("completeExpenditureDays", days.count { it.aggregated }).put("recordedDays", foodDays.size))
            .put("macroComparison", JSONObject().put("macros", macros))
        if (foodDays.isNotEmpty()) {
            val kcal = foodDays.map { it.intakeKcal }.average()
            val weights = days.mapNotNull { it.weightKg }
            fun status(value: String) = listOf("proteinG", "fatG", "carbsG").filter { macros.getJSONObject(it).optString("status") == value }
            val below = status("below")
            val above = status("above")
            fun names(keys: List<String>) = keys.joinToString(", ") { call.tr(mapOf("proteinG" to "белки", "fatG" to "жиры", "carbsG" to "углеводы").getValue(it), it.dropLast(1)) }
            result.put("analysis", JSONObject()
                .put("summary", call.tr("Записано ${foodDays.size} из 14 дней, в среднем ${kcal.roundToInt()} ккал в день.", "${foodDays.size} of 14 days logged, ${kcal.roundToInt()} kcal a day on average."))
                .put("good", jsonArray(listOfNotNull(
                    call.tr("Дневник ведётся регулярно.", "The diary is kept regularly.").takeIf { foodDays.size >= 10 },
                    call.tr("В норме: ${names(status("at_target"))}.", "On target: ${names(status("at_target"))}.").takeIf { status("at_target").isNotEmpty() },
                )))
                .put("changes", jsonArray(listOfNotNull(
                    call.tr("Добавить: ${names(below)}.", "Add: ${names(below)}.").takeIf { below.isNotEmpty() },
                    call.tr("Уменьшить: ${names(above)}.", "Reduce: ${names(above)}.").takeIf { above.isNotEmpty() },
                )))
                .put("weightExplanation", if (weights.size >= 2) call.tr("Вес за период: ${"%+.1f".format(weights.last() - weights.first())} кг.", "Weight over the period: ${"%+.1f".format(weights.last() - weights.first())} kg.")
                    else call.tr("Недостаточно взвешиваний для вывода о весе.", "Not enough weigh-ins to judge the weight."))
                .put("nextSteps", jsonArray(listOf(call.tr("Записывайте каждый приём пищи.", "Log every meal."))))
                .put("limitations", jsonArray(listOfNotNull(call.tr("Данные о питании неполные.", "Food data is incomplete.").takeIf { foodDays.size < 14 }))))
            call.store.aiRequest(user.id, "diet_analysis", "manual", days.joinToString { it.food.toString() }, result.toString(), started)
        }
        result
    }

    post("/api/v1/chat/message") { call ->
        val started = Instant.now()
        val message = call.json().optString("message").trim()
        if (message.isEmpty()) throw HttpError(400, call.tr("Пустое сообщение", "Empty message"))
        val lower = message.lowercase()
        val minutes = Regex("(\\d+)\\s*(мин|min|м\\b)").find(lower)?.groupValues?.get(1)?.toIntOrNull()
            ?: Regex("(\\d+(?:[.,]\\d+)?)\\s*(ч|час|h)").find(lower)?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()?.times(60)?.roundToInt()
        val rpe = when { Regex("тяжел|тяжёл|устал|hard|tired").containsMatchIn(lower) -> 8; Regex("легк|лёгк|easy|light").containsMatchIn(lower) -> 3; else -> 5 }
        val mental = if (Regex("стресс|работ|экзам|stress|work|exam").containsMatchIn(lower)) 6 else 2
        val physical = ((minutes ?: 0) * rpe / 60).coerceIn(0, 10)
        val event = JSONObject().put("id", call.store.nextId()).put("date", call.user.today().toString()).put("createdAt", Instant.now().toString())
            .put("text", message).putOrNull("durationMinutes", minutes).put("rpe", rpe).put("physicalLoad", physical).put("mentalLoad", mental)
        call.data.manualEvents += event
        val data = JSONObject().put("summary", message.take(160)).putOrNull("duration_minutes", minutes).put("rpe", rpe)
            .put("physical_load", physical).put("mental_load", mental)
        call.store.aiRequest(call.user.id, "manual_activity_parse", "manual", message, data.toString(), started)
        JSONObject().put("ok", true).put("saved", true).put("ai", JSONObject().put("status", "completed").put("data", data))
    }

    get("/api/v1/notifications/birthday-greeting") { call ->
        val started = Instant.now()
        val user = call.user
        val age = user.age() ?: throw HttpError(404, call.tr("Дата рождения не указана", "No birth date"))
        val year = call.data.visibleExercises().filter { (it.localDate() ?: LocalDate.MIN) > user.today().minusYears(1) }
        val km = year.sumOf { it.num("distance_m") ?: 0.0 } / 1000
        val greeting = call.tr(
            "С днём рождения, ${user.displayName}! Вам $age. Тренировок за год: ${year.size}" + (if (km >= 1) ", ${km.roundToInt()} км" else "") + ". Пусть следующий будет ещё сильнее!",
            "Happy birthday, ${user.displayName}! You are $age. Workouts this year: ${year.size}" + (if (km >= 1) ", ${km.roundToInt()} km" else "") + ". Here's to an even stronger one!",
        )
        call.store.aiRequest(user.id, "birthday_greeting", "scheduled", "$age ${year.size} $km", greeting, started)
        JSONObject().put("greeting", greeting)
    }
}
