/*
 * Wraps the training-plan HTTP API. Each public suspend method moves to the IO dispatcher, builds
 * a path or a JSON body, and goes through get, post or request. Those helpers open one
 * HttpURLConnection per call, add the bearer and version headers, and return the parsed JSON
 * object. The parsing code maps loosely typed JSON into plan, calendar and result objects, using
 * optionalString, nullableInt and nullableDouble so that blank text, the literal "null" and
 * missing or null numbers become Kotlin nulls. downloadFit opens its own connection because it
 * reads raw bytes instead of JSON. The instance keeps only the token between calls.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.ApiClientVersion
import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig
import ru.selmevo.healthconnectinspector.CardioStage
import ru.selmevo.healthconnectinspector.ExercisePrescription

/**
 * The token defaults to the configured one and is sent as a bearer header on every call, including
 * the FIT download.
 */
class TrainingPlanApiClient(
    private val accessToken: String = AppConfig.API_TOKEN,
) {
    /**
     * The date is URL-encoded into the path, and it is echoed back as the result date when the
     * response lacks one.
     */
    suspend fun day(date: String): TrainingPlanDay = withContext(Dispatchers.IO) {
        val response = get("/api/v1/training-plan/day/${encode(date)}")
        // A missing workouts array yields an empty list rather than an error.
        val workouts = response.optJSONArray("workouts") ?: JSONArray()
        TrainingPlanDay(
            date = response.optString("date", date),
            workouts = buildList {
                for (index in 0 until workouts.length()) {
                    // getJSONObject throws if an element is not an object, which aborts the whole
                    // day.
                    val workout = workouts.getJSONObject(index)
                    // Time is kept only when it is non-blank and not the text "null", then cut to
                    // five characters, so "07:30:00" becomes "07:30". Stages come from a stages
                    // array or, failing that, from a stages_json string parsed as an array. Plan
                    // ids of zero or less become null.
                    add(
                        PlannedWorkout(
                            id = workout.optLong("id"),
                            date = workout.optString("planned_date"),
                            time = workout.optString("planned_time")
                                .takeIf { it.isNotBlank() && it != "null" }
                                ?.take(5),
                            type = workout.optString("workout_type"),
                            title = workout.optString("title"),
                            durationMinutes = workout.nullableInt("duration_minutes"),
                            intensity = workout.optString("intensity"),
                            target = workout.optString("target_text"),
                            instructions = workout.optString("instructions"),
                            reason = workout.optString("reason_text"),
                            adaptationReason = workout.optString("adaptation_reason")
                                .takeIf { it.isNotBlank() && it != "null" },
                            exercises = ExercisePrescription.parse(workout.optJSONArray("exercises")),
                            stages = CardioStage.parse(
                                workout.optJSONArray("stages")
                                    ?: workout.optString("stages_json")
                                        .takeIf { it.isNotBlank() && it != "null" }
                                        ?.let(::JSONArray),
                            ),
                            planId = workout.optLong("plan_id").takeIf { it > 0 },
                            createdPlanId = workout.optLong("created_plan_id").takeIf { it > 0 },
                            planTitle = workout.optString("plan_title")
                                .takeIf { it.isNotBlank() && it != "null" },
                            planFamily = workout.optString("plan_family")
                                .takeIf { it.isNotBlank() && it != "null" },
                        ),
                    )
                }
            },
        )
    }

    /** Downloads one planned workout as a binary FIT file. */
    suspend fun downloadFit(workoutId: Long): FitWorkoutFile = withContext(Dispatchers.IO) {
        // This path skips ApiClientVersion and JSON parsing and reads raw bytes instead.
        val connection = URL("${AppConfig.API_BASE_URL}/api/v1/training-plan/workout/$workoutId/fit")
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            // The 60 second read limit is half the limit used for the JSON calls.
            connection.readTimeout = 60_000
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/vnd.ant.fit")
            val status = connection.responseCode
            // Any non-2xx status throws IOException carrying the error body, or a fixed message
            // when there is no body.
            if (status !in 200..299) {
                val message = connection.errorStream?.bufferedReader()?.use { reader -> reader.readText() }
                throw IOException(message ?: "Не удалось скачать FIT")
            }
            val disposition = connection.getHeaderField("Content-Disposition").orEmpty()
            // For example, filename="run%20plan.fit" gives run plan.fit after decoding. A name not
            // ending in .fit, or no header at all, falls back to fitme360_workout_<id>.fit.
            // URLDecoder also turns plus signs into spaces.
            val name = Regex("filename=\"?([^\";]+)").find(disposition)
                ?.groupValues
                ?.get(1)
                ?.let { value -> URLDecoder.decode(value, "UTF-8") }
                ?.takeIf { value -> value.endsWith(".fit", ignoreCase = true) }
                ?: "fitme360_workout_$workoutId.fit"
            // The whole file is held in memory before it is returned.
            val bytes = connection.inputStream.use { stream -> stream.readBytes() }
            FitWorkoutFile(filename = name, bytes = bytes)
        } finally {
            // disconnect runs on success and on every failure path.
            connection.disconnect()
        }
    }

    /**
     * When plan is absent, all of its fields become null. A missing plans array becomes an empty
     * list.
     */
    suspend fun active(): ActiveTrainingPlan = withContext(Dispatchers.IO) {
        val response = get("/api/v1/training-plan/active")
        val plan = response.optJSONObject("plan")
        ActiveTrainingPlan(
            summary = plan?.optString("plan_summary")?.takeIf { it.isNotBlank() },
            endDate = plan?.optString("end_date")?.takeIf { it.isNotBlank() && it != "null" },
            workoutCount = plan?.optInt("workout_count")?.takeIf { it > 0 },
            goal = plan?.optString("goal_text")?.takeIf { it.isNotBlank() && it != "null" },
            plans = response.optJSONArray("plans")
                ?.let { plans ->
                    buildList {
                        for (index in 0 until plans.length()) {
                            val item = plans.getJSONObject(index)
                            // plan_id is read with getLong, so a choice without it throws. family
                            // defaults to other and title to the empty string, while workoutCount
                            // stays 0 when missing.
                            add(
                                TrainingPlanChoice(
                                    id = item.getLong("plan_id"),
                                    title = item.optionalString("title").orEmpty(),
                                    family = item.optionalString("family") ?: "other",
                                    summary = item.optionalString("plan_summary"),
                                    goal = item.optionalString("goal_text"),
                                    startDate = item.optionalString("start_date"),
                                    endDate = item.optionalString("end_date"),
                                    workoutCount = item.optInt("workout_count"),
                                    mode = item.optionalString("mode"),
                                    startingFitness = item.optJSONObject("starting_fitness")?.optString("description")
                                        ?.takeIf { it.isNotBlank() && it != "null" },
                                ),
                            )
                        }
                    }
                }
                .orEmpty(),
            startingFitness = plan?.optJSONObject("starting_fitness")?.optString("description")
                ?.takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Each date is encoded on its own, so characters inside a date cannot break the query string.
     */
    suspend fun plannedDates(from: String, to: String): List<PlannedCalendarDay> = withContext(Dispatchers.IO) {
        val response = get("/api/v1/training-plan/calendar?from=${encode(from)}&to=${encode(to)}")
        val days = response.optJSONArray("days") ?: JSONArray()
        buildList {
            for (index in 0 until days.length()) {
                val day = days.getJSONObject(index)
                add(
                    PlannedCalendarDay(
                        date = day.optString("date"),
                        workoutCount = day.optInt("workoutCount", 0),
                        workoutTypes = day.optJSONArray("workoutTypes")
                            ?.let { types ->
                                buildList {
                                    for (typeIndex in 0 until types.length()) {
                                        // Blank type names are skipped, so workoutTypes can be
                                        // shorter than the JSON array.
                                        types.optString(typeIndex).takeIf(String::isNotBlank)?.let(::add)
                                    }
                                }
                            }
                            .orEmpty(),
                        weather = day.optJSONObject("weather")?.let { weather ->
                            val temperature = weather.optJSONObject("temperatureC")
                            // Weather is built only when a weather object exists. Temperatures
                            // come from a nested temperatureC object, and missing or null numbers
                            // stay null.
                            CalendarWeather(
                                conditions = weather.optString("conditions"),
                                minTemperatureC = temperature?.nullableDouble("min"),
                                maxTemperatureC = temperature?.nullableDouble("max"),
                                precipitationProbabilityPercent = weather.nullableInt("precipitationProbabilityPercent"),
                                windMaxKmh = weather.nullableDouble("windMaxKmh"),
                            )
                        },
                        completedPlanCount = day.nullableInt("completedPlanCount"),
                        reviewRemainingCount = day.nullableInt("reviewRemainingCount"),
                        reviewCompletedCount = day.nullableInt("reviewCompletedCount"),
                    ),
                )
            }
        }
    }

    suspend fun generate(
        request: String,
        preferredLanguage: String,
        replacePlanIds: List<Long> = emptyList(),
    ): GeneratedTrainingPlan = withContext(Dispatchers.IO) {
        // replacePlanIds becomes a JSON array, so an empty list still sends [].
        val body = JSONObject()
            .put("preferredLanguage", preferredLanguage)
            .put("replacePlanIds", JSONArray(replacePlanIds))
            .put("request", request)
        val response = post("/api/v1/training-plan/generate", body)
        // planId is kept only when it is positive and planIds is absent or holds exactly one
        // entry. planId 12 with no planIds gives 12; with planIds [12, 13] it gives null.
        GeneratedTrainingPlan(
            summary = response.optString("summary"),
            workoutCount = response.optInt("workoutCount", 0),
            endDate = response.optString("endDate").takeIf { it.isNotBlank() && it != "null" },
            planId = response.optLong("planId").takeIf { id ->
                id > 0 && (response.optJSONArray("planIds")?.length() ?: 1) == 1
            },
        )
    }

    suspend fun recalculate(
        preferredLanguage: String,
        workoutFeedback: JSONArray = JSONArray(),
        adjustmentRequest: String = "",
        planIds: List<Long>? = null,
    ): TrainingPlanRecalculation = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("preferredLanguage", preferredLanguage)
            .put("workoutFeedback", workoutFeedback)
            .put("adjustmentRequest", adjustmentRequest)
        // When planIds is null it is left out of the body entirely, which is not the same as
        // sending an empty array.
        if (planIds != null) {
            body.put("planIds", JSONArray(planIds))
        }
        val response = post("/api/v1/training-plan/recalculate", body)
        // changed defaults to false when the field is missing.
        TrainingPlanRecalculation(
            changed = response.optBoolean("changed", false),
            reason = response.optString("reason"),
        )
    }

    /** Deletes a single plan; the id must be positive. */
    suspend fun deletePlan(planId: Long): Unit = withContext(Dispatchers.IO) {
        // A zero or negative id throws IllegalArgumentException before any network call.
        require(planId > 0)
        request("DELETE", "/api/v1/training-plan/$planId", body = null)
    }

    /**
     * Treats blank text and the literal string "null" as absent.
     */
    private fun JSONObject.optionalString(key: String): String? = optString(key)
        .takeIf { it.isNotBlank() && it != "null" }

    /**
     * Checking has and isNull together separates a missing or JSON-null value from a real zero. A
     * non-numeric value still comes back from optInt as 0.
     */
    private fun JSONObject.nullableInt(name: String): Int? =
        if (has(name) && !isNull(name)) {
            optInt(name)
            } else {
                null
            }

    private fun JSONObject.nullableDouble(name: String): Double? =
        if (has(name) && !isNull(name)) {
            // optDouble yields NaN for values it cannot read, and NaN is mapped to null here.
            optDouble(name).takeIf { !it.isNaN() }
        } else {
            null
        }

    /**
     * Encodes with form rules, so a space becomes a plus sign.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun get(path: String): JSONObject = request("GET", path, body = null)

    /**
     * The JSON body is turned into text here, and request writes it as UTF-8.
     */
    private fun post(path: String, body: JSONObject): JSONObject = request(
        method = "POST",
        path = path,
        body = body.toString(),
    )

    /**
     * Shared by every JSON call: it sets the headers, writes an optional body, reads the response
     * text, and then either parses it or throws.
     */
    private fun request(method: String, path: String, body: String?): JSONObject {
        val connection = URL("${AppConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            // The 120 second read limit applies to every JSON call, including plan generation.
            connection.readTimeout = 120_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Connection", "keep-alive")
            ApiClientVersion.apply(connection)
            // Output is enabled and the body written only when a body is given, so GET and DELETE
            // send none.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { output -> output.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Error bodies come from errorStream, which can be null; orEmpty then leaves an empty
            // string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // Failures from generate and recalculate get a typed exception. adjustment is true
                // only for recalculate.
                if (path == "/api/v1/training-plan/generate" ||
                    path == "/api/v1/training-plan/recalculate"
                ) {
                    // reason is kept only if the error body is JSON whose reason is 1 to 64
                    // lowercase letters or underscores. For example, too_many_plans passes, while
                    // "Plan limit" or a non-JSON body gives an empty string.
                    throw TrainingPlanRequestException(
                        status = status,
                        reason = runCatching { JSONObject(response).optString("reason") }
                            .getOrDefault("")
                            .takeIf { it.matches(Regex("[a-z_]{1,64}")) }
                            .orEmpty(),
                        adjustment = path.endsWith("/recalculate"),
                    )
                }
                // Every other path turns the status into an ApiFailure built from the connection.
                throw ApiFailure.from(connection, status)
            }

            // A 2xx body that is empty or not a JSON object makes JSONObject throw JSONException
            // to the caller.
            return JSONObject(response)
        } finally {
            connection.disconnect()
        }
    }
}
