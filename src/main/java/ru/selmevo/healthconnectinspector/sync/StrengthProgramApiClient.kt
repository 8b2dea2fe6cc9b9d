/*
 * Wraps the server's strength-program endpoints as suspend calls. Each public method moves to the
 * IO dispatcher, builds a path and an optional JSON body, and passes them to request(). That
 * helper opens one HttpURLConnection per call, sends the bearer token, and returns the parsed JSON
 * object or throws ApiFailure for non-2xx statuses. Catalog and detail rows go through program()
 * to become StrengthProgram values. assign and startSequential post to the same assign endpoint
 * with "calendar" or "sequential" mode.
 */
package ru.selmevo.healthconnectinspector.sync

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig
import ru.selmevo.healthconnectinspector.ExercisePrescription

class StrengthProgramApiClient(private val token: String = AppConfig.API_TOKEN) {
    suspend fun catalog(): List<StrengthProgram> = withContext(Dispatchers.IO) {
        // A response without a "programs" array gives an empty list instead of an exception.
        val rows = request("GET", "/api/v1/strength-programs").optJSONArray("programs") ?: JSONArray()
        buildList {
            // Entries that are not JSON objects are skipped. A row missing "id" or "title" still
            // makes program() throw JSONException, which fails the whole catalog.
            for (index in 0 until rows.length()) rows.optJSONObject(index)?.let(::program)?.let(::add)
        }
    }

    /**
     * The level goes in the query string. getJSONObject throws if the response has no "program"
     * object.
     */
    suspend fun detail(id: Long, level: Int = 1): StrengthProgram = withContext(Dispatchers.IO) {
        program(request("GET", "/api/v1/strength-programs/$id?level=$level").getJSONObject("program"))
    }

    suspend fun assign(
        id: Long,
        startDate: String,
        weekdays: List<Int>,
        time: String,
        timesByWeekday: Map<Int, String> = emptyMap(),
        level: Int = 1,
        policy: ProgramPlanPolicy = ProgramPlanPolicy("add")
    ): StrengthProgramAssignment = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("startDate", startDate)
            .put("weekdays", JSONArray(weekdays))
            .put("time", time)
            .put("level", level)
            .put("mode", "calendar")
        // The policy value and its replace list are sent on every calendar assignment, including
        // the default "add" policy.
        payload.put("existingPlanPolicy", policy.value)
            .put("replacePlanIds", JSONArray(policy.replacePlanIds))
        // The map is sent only when non-empty, with weekday keys turned into strings because JSON
        // object keys are strings, so {1: "07:30"} becomes {"1": "07:30"}.
        if (timesByWeekday.isNotEmpty()) {
            payload.put("timesByWeekday", JSONObject().apply {
                timesByWeekday.forEach { (weekday, value) -> put(weekday.toString(), value) }
            })
        }
        val json = request("POST", "/api/v1/strength-programs/$id/assign", payload)
        // optBoolean and optInt give false and 0 for missing keys. optString gives "" for a
        // missing key and "null" for a JSON null, so both cases become Kotlin null for the dates.
        StrengthProgramAssignment(
            created = json.optBoolean("created"),
            sessionCount = json.optInt("sessionCount"),
            firstDate = json.optString("firstDate").takeUnless { it.isBlank() || it == "null" },
            endDate = json.optString("endDate").takeUnless { it.isBlank() || it == "null" }
        )
    }

    suspend fun active(): JSONArray = withContext(Dispatchers.IO) {
        request("GET", "/api/v1/strength-programs/active").getJSONArray("assignments")
    }

    /**
     * The empty JSONObject makes request() send "{}" with a JSON content type. The response is
     * ignored, but a non-2xx status still throws.
     */
    suspend fun cancelSequential(assignment: Long): Unit = withContext(Dispatchers.IO) {
        request("POST", "/api/v1/strength-programs/assignments/$assignment/cancel", JSONObject())
    }

    suspend fun startSequential(
        id: Long,
        level: Int,
        policy: ProgramPlanPolicy = ProgramPlanPolicy("add")
    ): Long = withContext(Dispatchers.IO) {
        // getLong throws if the server's reply has no "assignmentId".
        request(
            "POST",
            "/api/v1/strength-programs/$id/assign",
            JSONObject()
                .put("level", level)
                .put("mode", "sequential")
                .put("existingPlanPolicy", policy.value)
                .put("replacePlanIds", JSONArray(policy.replacePlanIds))
        ).getLong("assignmentId")
    }

    suspend fun next(assignment: Long): PlannedWorkout = withContext(Dispatchers.IO) {
        // The workout date is the device's current local date, not a value from the server. time
        // and adaptationReason are always null here.
        request("POST", "/api/v1/strength-programs/assignments/$assignment/next", JSONObject()).getJSONObject("workout").let {
            // optLong returns 0 for a missing plan id, and takeIf turns 0 or negative ids into
            // null.
            PlannedWorkout(
                id = it.getLong("id"),
                date = LocalDate.now().toString(),
                time = null,
                type = it.getString("workout_type"),
                title = it.getString("title"),
                durationMinutes = it.optInt("duration_minutes"),
                intensity = it.optString("intensity"),
                target = it.optString("target_text"),
                instructions = it.optString("instructions"),
                reason = it.optString("reason_text"),
                adaptationReason = null,
                exercises = ExercisePrescription.parse(it.optJSONArray("exercises")),
                planId = it.optLong("plan_id").takeIf { v -> v > 0 },
                createdPlanId = it.optLong("created_plan_id").takeIf { v -> v > 0 },
                planTitle = it.optString("plan_title").takeUnless { v -> v.isBlank() || v == "null" },
                planFamily = "strength",
                programAssignmentId = assignment
            )
        }
    }

    suspend fun options(): JSONObject = withContext(Dispatchers.IO) {
        request("GET", "/api/v1/strength-programs/options")
    }

    /**
     * Returns the id of the program the server builds from these choices.
     */
    suspend fun construct(equipment: List<String>, level: Int, muscles: List<String>): Long = withContext(Dispatchers.IO) {
        request(
            "POST",
            "/api/v1/strength-programs/construct",
            JSONObject()
                .put("equipment", JSONArray(equipment))
                .put("level", level)
                .put("muscles", JSONArray(muscles))
        ).getLong("programId")
    }

    /**
     * An equipment item counts as required only when "requirement" is exactly "required". Any
     * other value, or none, gives false.
     */
    private fun program(row: JSONObject): StrengthProgram {
        val equipmentItems = row.optJSONArray("equipment_items")?.let { rows ->
            buildList {
                for (index in 0 until rows.length()) {
                    rows.optJSONObject(index)?.let {
                        add(StrengthProgramEquipment(
                            nameRu = it.optString("name_ru"),
                            nameEn = it.optString("name_en"),
                            required = it.optString("requirement") == "required"
                        ))
                    }
                }
            }
        }.orEmpty()
        // level and equipment use the display-name fields and fall back to the raw profile fields
        // when those keys are absent. Zero or missing durations and session minutes become null,
        // audience defaults to "any", and difficultyLevel defaults to 1.
        return StrengthProgram(
            id = row.getLong("id"),
            slug = row.optString("slug"),
            title = row.getString("title"),
            subtitle = row.optString("subtitle").takeUnless { it.isBlank() || it == "null" },
            description = row.optString("description").takeUnless { it.isBlank() || it == "null" },
            level = row.optString("experience_name", row.optString("experience_level")),
            equipment = row.optString("equipment_name", row.optString("equipment_profile")),
            daysPerWeek = row.optInt("days_per_week"),
            durationDays = row.optInt("duration_days").takeIf { it > 0 },
            durationWeeks = row.optInt("duration_weeks").takeIf { it > 0 },
            sessionMinutes = row.optInt("session_minutes").takeIf { it > 0 },
            days = row.optJSONArray("days"),
            equipmentItems = equipmentItems,
            bannerUrl = row.optString("banner_url").takeUnless { it.isBlank() || it == "null" },
            audience = row.optString("audience", "any"),
            difficultyLevel = row.optInt("level", 1),
            variants = row.optJSONArray("variants") ?: JSONArray()
        )
    }

    private fun request(method: String, path: String, payload: JSONObject? = null): JSONObject {
        val connection = URL(AppConfig.API_BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // A connect timeout of 15 seconds and a read timeout of 60 seconds. A timeout surfaces as
        // an exception from the caller's suspend call.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Connection", "keep-alive")
        ApiClientVersion.apply(connection)
        // Only calls with a payload enable output and declare a JSON body. GET calls pass null and
        // send no body.
        if (payload != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            payload?.let { connection.outputStream.use { out -> out.write(it.toString().toByteArray(Charsets.UTF_8)) } }
            val status = connection.responseCode
            // Non-2xx responses carry their body on the error stream
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // errorStream can be null, which the orEmpty above turns into "". A 2xx reply with an
            // empty body makes JSONObject("") throw JSONException.
            if (status !in 200..299) throw ApiFailure.from(connection, status)
            return JSONObject(body)
        } finally {
            // Runs on success and on any thrown failure, so every call releases its connection.
            connection.disconnect()
        }
    }
}
