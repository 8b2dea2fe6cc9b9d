/*
 * Caches a user's training calendar, active plan, per-day history and per-day workout plans as
 * JSON strings in one private SharedPreferences file, so the app can read them back later without
 * fetching them again. Each save method turns its model into a JSONObject and writes the text
 * through put. Each load method reads through get, rebuilds the model and returns null when no
 * entry exists for that key. Both helpers add the signed-in user's id to the front of the key
 * through userKey. Optional fields are written as explicit JSON null and read back as Kotlin null,
 * either through has/isNull checks or by filtering out blank and "null" strings.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.CardioStage
import ru.selmevo.healthconnectinspector.ExercisePrescription

object OfflineTrainingCache {
    /**
     * Every entry lives in this one file, so renaming it makes all earlier entries unreachable by
     * these methods.
     */
    private const val PREFS = "fitme360_offline_training_v2"

    fun saveCalendar(
        context: Context,
        month: String,
        completedWorkouts: Map<String, Int>,
        completedWorkoutTypes: Map<String, List<String>>,
        plannedDays: List<PlannedCalendarDay>
    ) {
        // Day keys are copied as given, so the map keys decide the JSON keys that loadCalendar
        // later enumerates.
        val completed = JSONObject().also { json -> completedWorkouts.forEach { (key, value) -> json.put(key, value) } }
        val planned = JSONArray().also { array ->
            plannedDays.forEach { day ->
                array.put(
                    JSONObject().apply {
                        put("date", day.date)
                        put("workoutCount", day.workoutCount)
                        // The key is omitted when the count is null, and loadCalendar uses has()
                        // to tell that apart from a stored 0.
                        day.completedPlanCount?.let { put("completedPlanCount", it) }
                        put("workoutTypes", JSONArray(day.workoutTypes))
                        day.weather?.let { put("weather", it.toJson()) }
                    }
                )
            }
        }
        // There is one entry per month key, and saving the same month again replaces it; savedAt
        // is written but loadCalendar never reads it.
        put(
            context,
            "calendar_$month",
            JSONObject()
                .put("completed", completed)
                .put(
                    "completedTypes",
                    JSONObject().also { json ->
                        completedWorkoutTypes.forEach { (key, values) -> json.put(key, JSONArray(values)) }
                    }
                )
                .put("planned", planned)
                .put("savedAt", System.currentTimeMillis())
                .toString()
        )
    }

    fun loadCalendar(context: Context, month: String): CachedTrainingCalendar? {
        // This parse is not wrapped in runCatching as loadHistoryDay is, so stored text that is
        // not valid JSON reaches the caller as a JSONException.
        val json = JSONObject(get(context, "calendar_$month") ?: return null)
        val completedJson = json.optJSONObject("completed") ?: JSONObject()
        val completed = buildMap {
            val keys = completedJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optInt yields 0 for a value that is not numeric.
                put(key, completedJson.optInt(key))
            }
        }
        val completedTypesJson = json.optJSONObject("completedTypes") ?: JSONObject()
        val completedTypes = buildMap {
            val keys = completedTypesJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val array = completedTypesJson.optJSONArray(key) ?: JSONArray()
                // Blank type names are dropped, so a stored ["run", ""] loads as ["run"].
                put(key, buildList { for (i in 0 until array.length()) array.optString(i).takeIf(String::isNotBlank)?.let(::add) })
            }
        }
        val plannedArray = json.optJSONArray("planned") ?: JSONArray()
        val planned = buildList {
            for (i in 0 until plannedArray.length()) {
                // getJSONObject throws if an element of the planned array is not an object.
                val item = plannedArray.getJSONObject(i)
                add(
                    PlannedCalendarDay(
                        date = item.optString("date"),
                        workoutCount = item.optInt("workoutCount"),
                        workoutTypes = item.optJSONArray("workoutTypes")?.let { array ->
                            buildList { for (j in 0 until array.length()) array.optString(j).takeIf(String::isNotBlank)?.let(::add) }
                        }.orEmpty(),
                        weather = item.optJSONObject("weather")?.toWeather(),
                        completedPlanCount = if (item.has("completedPlanCount") && !item.isNull("completedPlanCount")) {
                            // The value is only read when the key exists and is not JSON null,
                            // which keeps "no count" (null) distinct from a count of 0.
                            item.optInt("completedPlanCount")
                        } else {
                            null
                        }
                    )
                )
            }
        }
        return CachedTrainingCalendar(completed, completedTypes, planned)
    }

    fun saveActivePlan(
        context: Context,
        summary: String?,
        endDate: String? = null,
        workoutCount: Int? = null,
        goal: String? = null,
        startingFitness: String? = null
    ) {
        // Each user has one active_plan slot, and every save overwrites it whole; absent values go
        // in as JSONObject.NULL so the keys stay present.
        put(
            context,
            "active_plan",
            JSONObject()
                .put("summary", summary ?: JSONObject.NULL)
                .put("endDate", endDate ?: JSONObject.NULL)
                .put("workoutCount", workoutCount ?: JSONObject.NULL)
                .put("goal", goal ?: JSONObject.NULL)
                .put("startingFitness", startingFitness ?: JSONObject.NULL)
                .put("savedAt", System.currentTimeMillis())
                .toString()
        )
    }

    /**
     * On Android, optString turns a stored JSON null into the text "null", which is why each
     * string is filtered against it. A missing or null workoutCount reads as 0 and becomes null,
     * as does any count of 0 or less.
     */
    fun loadActivePlan(context: Context): ActiveTrainingPlan? {
        val json = JSONObject(get(context, "active_plan") ?: return null)
        return ActiveTrainingPlan(
            summary = json.optString("summary").takeIf { it.isNotBlank() && it != "null" },
            endDate = json.optString("endDate").takeIf { it.isNotBlank() && it != "null" },
            workoutCount = json.optInt("workoutCount").takeIf { it > 0 },
            goal = json.optString("goal").takeIf { it.isNotBlank() && it != "null" },
            startingFitness = json.optString("startingFitness").takeIf { it.isNotBlank() && it != "null" }
        )
    }

    fun saveHistoryDay(context: Context, day: HistoryDayDetail) {
        // History is only cached for a signed-in user; when nobody is signed in, the call returns
        // without writing.
        if (AuthSession.user == null) return
        val payload = JSONObject()
            .put("date", day.date)
            .put("context", day.context)
            .put("summary", day.summary ?: JSONObject.NULL)
            .toString()
        // The size is measured in UTF-8 bytes, so a payload of 600,000 bytes exceeds 524,288 and
        // is skipped without storing anything.
        if (payload.toByteArray().size > 512 * 1024) return
        put(context, "history_${day.date}", payload)
        // The prefix includes the current user's id, so pruning only touches that user's history
        // keys.
        val prefix = userKey("history_")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Keep only the 30 most recent history days of the current user.
        val stale = prefs.all.keys
            .filter { it.startsWith(prefix) }
            .sortedDescending()
            .drop(30)
        // SharedPreferences apply() updates memory at once, so prefs.all already contains the
        // entry just written. Keys are ordered as strings and the 30 greatest are kept. With 32
        // entries, the two smallest date strings are removed, and that can include the new one if
        // its date sorts below the other 30.
        if (stale.isNotEmpty()) {
            prefs.edit().apply { stale.forEach(::remove) }.apply()
        }
    }

    fun loadHistoryDay(context: Context, date: String): HistoryDayDetail? {
        // A missing "context" object or unreadable text gives null instead of an exception; the
        // return inside the lambda exits loadHistoryDay directly.
        return runCatching {
            val json = JSONObject(get(context, "history_$date") ?: return null)
            HistoryDayDetail(
                date = date,
                context = json.getJSONObject("context"),
                summary = json.optJSONObject("summary")
            )
        }.getOrNull()
    }

    /**
     * There is one entry per date, and saving a day again replaces every workout stored for it.
     */
    fun saveDay(context: Context, day: TrainingPlanDay) {
        put(
            context,
            "day_${day.date}",
            JSONObject()
                .put("date", day.date)
                .put("workouts", JSONArray().also { array -> day.workouts.forEach { array.put(it.toJson()) } })
                .put("savedAt", System.currentTimeMillis())
                .toString()
        )
    }

    fun loadDay(context: Context, date: String): TrainingPlanDay? {
        // This parse is also unguarded, so malformed stored text throws to the caller.
        val json = JSONObject(get(context, "day_$date") ?: return null)
        val array = json.optJSONArray("workouts") ?: JSONArray()
        val workouts = buildList {
            for (i in 0 until array.length()) {
                // optLong reads a missing or JSON-null id as 0, and takeIf { it > 0L } turns that
                // back into null. durationMinutes uses has/isNull instead, so a real 0 minutes
                // survives.
                val item = array.getJSONObject(i)
                add(
                    PlannedWorkout(
                        id = item.optLong("id"),
                        date = item.optString("date"),
                        time = item.optString("time").takeIf { it.isNotBlank() && it != "null" },
                        type = item.optString("type"),
                        title = item.optString("title"),
                        durationMinutes = if (item.has("durationMinutes") && !item.isNull("durationMinutes")) item.optInt("durationMinutes") else null,
                        intensity = item.optString("intensity"),
                        target = item.optString("target"),
                        instructions = item.optString("instructions"),
                        reason = item.optString("reason"),
                        adaptationReason = item.optString("adaptationReason").takeIf { it.isNotBlank() && it != "null" },
                        planId = item.optLong("planId").takeIf { it > 0L },
                        createdPlanId = item.optLong("createdPlanId").takeIf { it > 0L },
                        planTitle = item.optString("planTitle").takeIf { it.isNotBlank() && it != "null" },
                        planFamily = item.optString("planFamily").takeIf { it.isNotBlank() && it != "null" },
                        exercises = ExercisePrescription.parse(item.optJSONArray("exercises")),
                        stages = CardioStage.parse(item.optJSONArray("stages")),
                        programAssignmentId = item.optLong("programAssignmentId").takeIf { it > 0L },
                        freeRecordingId = item.optString("freeRecordingId").takeIf { it.isNotBlank() && it != "null" }
                    )
                )
            }
        }
        // The date stored in the entry is preferred, and the requested date is used only when that
        // key is missing.
        return TrainingPlanDay(json.optString("date", date), workouts)
    }

    /**
     * The key names here must match the ones loadDay reads, or a field silently loads as its
     * default. Nullable fields go through putNullable so the key remains present with a JSON null.
     */
    private fun PlannedWorkout.toJson() = JSONObject()
        .put("id", id)
        .put("date", date)
        .putNullable("time", time)
        .put("type", type)
        .put("title", title)
        .putNullable("durationMinutes", durationMinutes)
        .put("intensity", intensity)
        .put("target", target)
        .put("instructions", instructions)
        .put("reason", reason)
        .putNullable("adaptationReason", adaptationReason)
        .putNullable("planId", planId)
        .putNullable("createdPlanId", createdPlanId)
        .putNullable("planTitle", planTitle)
        .putNullable("planFamily", planFamily)
        .put("exercises", JSONArray().also { array -> exercises.forEach { array.put(it.json()) } })
        .put("stages", JSONArray().also { array ->
            stages.forEach { stage ->
                array.put(
                    JSONObject()
                        .put("phase", stage.phase)
                        .put("label", stage.label)
                        .put("instruction", stage.instruction)
                        .putNullable("durationSeconds", stage.durationSeconds)
                        .putNullable("distanceMeters", stage.distanceMeters)
                        .putNullable("paceMin", stage.paceMin)
                        .putNullable("paceMax", stage.paceMax)
                        .put("coachingCues", JSONArray(stage.coachingCues))
                )
            }
        })
        .putNullable("programAssignmentId", programAssignmentId)
        .putNullable("freeRecordingId", freeRecordingId)

    /**
     * The key names must match the ones toWeather reads; conditions is always written, and the
     * numeric readings may be null.
     */
    private fun CalendarWeather.toJson() = JSONObject()
        .put("conditions", conditions)
        .putNullable("minTemperatureC", minTemperatureC)
        .putNullable("maxTemperatureC", maxTemperatureC)
        .putNullable("precipitationProbabilityPercent", precipitationProbabilityPercent)
        .putNullable("windMaxKmh", windMaxKmh)

    /**
     * optString gives an empty conditions string when the key is missing.
     */
    private fun JSONObject.toWeather() = CalendarWeather(
        conditions = optString("conditions"),
        minTemperatureC = nullableDouble("minTemperatureC"),
        maxTemperatureC = nullableDouble("maxTemperatureC"),
        precipitationProbabilityPercent = nullableInt("precipitationProbabilityPercent"),
        windMaxKmh = nullableDouble("windMaxKmh")
    )

    /**
     * Passing null to put would remove the key in org.json, so JSONObject.NULL is stored instead
     * to record an explicit null.
     */
    private fun JSONObject.putNullable(name: String, value: Any?) = put(name, value ?: JSONObject.NULL)
    /**
     * optDouble returns NaN for a value that is not numeric, so "minTemperatureC": "warm" loads as
     * null instead of NaN.
     */
    private fun JSONObject.nullableDouble(name: String) = if (has(name) && !isNull(name)) optDouble(name).takeIf { !it.isNaN() } else null
    /**
     * Unlike nullableDouble, a value that is present but not numeric gives 0 here, not null.
     */
    private fun JSONObject.nullableInt(name: String) = if (has(name) && !isNull(name)) optInt(name) else null

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a get
     * right after sees the new value.
     */
    private fun put(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(userKey(key), value).apply()
    }

    /**
     * Returns null when this user has no entry under the key, which every load method turns into
     * its own null result.
     */
    private fun get(context: Context, key: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(userKey(key), null)

    // Scopes every cache entry to the signed-in user (0 when nobody is signed in).
    private fun userKey(key: String): String = "${AuthSession.user?.id ?: 0L}_$key"
}
