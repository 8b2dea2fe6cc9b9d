/*
 * Runs one guided workout session for a user from a planned workout: it turns the plan into guided
 * stages, restores any in-progress state from private shared preferences, and produces spoken text
 * and a completion payload. The constructor rejects legacy plans, picks the stage list, and
 * creates the clock from the saved position and elapsed time. It then replays partial times, stage
 * measurements, cues, distances and flags from the saved JSON onto the clock and the stage
 * journal. save writes the same fields back under the same key. completionPayload may be called
 * only after the clock has finished and endedAt has been set.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.io.FileNotFoundException
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

class GuidedWorkoutSession(context: Context, val workout: PlannedWorkout, val user: Long) {
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("guided_workout_v2", Context.MODE_PRIVATE)
    /**
     * Blank values fall through from instructions to target to title; the result feeds both the
     * storage key and the payload's planHash.
     */
    val source: String = workout.instructions.ifBlank { workout.target.ifBlank { workout.title } }
    /**
     * The key holds the user, the workout id and a fingerprint of the plan text, target and
     * stages, so a changed plan gets a new key and never resumes state saved for an older plan.
     */
    val key: String =
            "$user:${workout.id}:stage-time-v5:" +
                    PlanExerciseSteps.fingerprint(source + workout.target + workout.stages)
    val steps: List<PlanExerciseStep>
    val stages: List<GuidedStage>
    val clock: GuidedWorkoutClock
    val phoneRoute = PhoneWorkoutRoute(context.applicationContext, key)
    val stageJournal = WorkoutStageJournal()
    val kilometers: GpsKilometerTracker
    /**
     * Holds no state of its own; it reads and writes the clock's distanceTracking flag.
     */
    var gpsPaceEnabled: Boolean
        get() = clock.distanceTracking
        set(value) {
            clock.distanceTracking = value
        }
    var currentPaceSeconds: Double? = null
    var gpsPaceStatus: String = ""
    val startedAt: String
    var endedAt: String
    var finishReason: String
    /**
     * Keys are integer buckets; save writes them as string keys, and init restores them while
     * skipping keys that don't parse as integers.
     */
    val spokenCues = mutableMapOf<Int, Int>()
    val cueTimes = mutableMapOf<Int, Long>()
    /**
     * Read once at construction. Unparsable JSON becomes an empty object, which has no "position"
     * key and so starts a fresh session.
     */
    val saved: JSONObject = runCatching { JSONObject(prefs.getString(key, null) ?: "{}") }.getOrDefault(JSONObject())
    /**
     * Captured once, so adding elapsedRealtime later gives a wall time that does not jump if the
     * system clock is changed mid-session.
     */
    private val wallOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    init {
        steps = PlanExerciseSteps.forWorkout(workout)
        // Strength plans without catalog exercises have to be recalculated first.
        if (PlanExerciseSteps.requiresCatalog(workout.type) && workout.exercises.isEmpty())
                throw IllegalArgumentException("Recalculate the legacy strength plan before starting")
        // A cardio type with a pace limit must have explicit stages unless it is a free recording;
        // otherwise this throws IllegalArgumentException.
        require(
                workout.freeRecordingId != null ||
                        GpsPaceCoach.limit(workout.type) == null ||
                        workout.stages.isNotEmpty()
        ) { "Recalculate the legacy cardio plan before starting" }
        // The free-recording check comes first, so such a session gets the single manual stage
        // even when the plan also has stages.
        stages =
                when {
                    // Free-form sessions have no plan structure: a single manual
                    // stage that the user ends whenever they choose.
                    workout.freeRecordingId != null ->
                            listOf(
                                    GuidedStage(
                                            GuidedPhase.WORK,
                                            0,
                                            86_400,
                                            instructionOverride = workout.title,
                                            manual = true
                                    )
                            )
                    // Explicit cardio stages map one-to-one onto guided stages.
                    workout.stages.isNotEmpty() -> workout.stages.mapIndexed { index, stage -> stage.guided(index) }
                    else -> GuidedWorkoutPlan.build(steps, workout.durationMinutes, workout.target)
                }
        // The last argument tells the clock whether it is resuming; missing values default to 0.
        clock = GuidedWorkoutClock(stages, saved.optInt("position"), saved.optLong("elapsed"), saved.has("position"))
        saved.optJSONObject("partialMillis")?.let { partial ->
            partial.keys().forEach { key ->
                val index = key.toIntOrNull()
                // Only stages before the current position get their partial time back. Values are
                // clamped to 0..one day in milliseconds, so 90_000_000 becomes 86_400_000.
                if (index != null && index in 0 until clock.position) {
                    clock.partialMillis[index] =
                            partial.optLong(key).coerceIn(0L, 86_400_000L)
                }
            }
        }
        // A resumed session keeps its original start; only a new session takes the current
        // instant.
        startedAt = saved.optString("startedAt").ifBlank { Instant.now().toString() }
        kilometers = GpsKilometerTracker(saved.optJSONObject("gpsKilometers"))
        // Saved state without stage measurements: the current stage starts over
        // with an incomplete measurement.
        if (!saved.has("stageMeasurements") &&
                        clock.elapsed > 0L &&
                        !clock.finished
        ) {
            // For example, saved position 2 with elapsed 30000 and no measurements gives stage 2
            // an entry marked incomplete.
            stageJournal.stages[clock.position] = WorkoutStageJournal.Measurement(complete = false)
        }
        // Stage timing uses the wall clock derived from elapsed realtime.
        clock.wallTimeMillis = { wallOffset + SystemClock.elapsedRealtime() }
        // The journal receives every active interval that the clock reports.
        clock.onActiveInterval = stageJournal::active
        // Saved intervals are replayed through the same active method the clock uses. The scalar
        // fields below are applied only if the journal holds an entry for that index after the
        // replay.
        saved.optJSONObject("stageMeasurements")?.let { measurements ->
            measurements.keys().forEach { key ->
                val index = key.toIntOrNull() ?: return@forEach
                if (index !in stages.indices) return@forEach
                val entry = measurements.optJSONObject(key) ?: return@forEach
                val ranges = entry.optJSONArray("activeIntervals") ?: return@forEach
                for (item in 0 until ranges.length()) {
                    val range = ranges.optJSONArray(item) ?: continue
                    stageJournal.active(index, range.optLong(0), range.optLong(1))
                }
                stageJournal.stages[index]?.apply {
                    val restoredMeters = entry.optDouble("actualDistanceMeters", 0.0)
                    // Non-finite or negative values fall back to 0, so a stored NaN cannot reach
                    // distance totals.
                    meters = restoredMeters.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
                    val restoredGps = entry.optDouble("gpsCoveredSeconds", 0.0)
                    // Stored in seconds, kept in milliseconds: 12.5 becomes 12500.0.
                    gpsMillis = (restoredGps.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0) * 1_000
                    gpsSamples = entry.optInt("gpsSamples").coerceIn(0, 86_400)
                    // A missing flag counts as complete; only an explicit false marks the
                    // intervals as partial.
                    complete = entry.optBoolean("intervalsComplete", true)
                }
            }
        }
        saved.optJSONObject("spokenCues")?.let { cues ->
            cues.keys().forEach { key -> key.toIntOrNull()?.let { spokenCues[it] = cues.optInt(key) } }
        }
        saved.optJSONObject("cueTimes")?.let { times ->
            times.keys().forEach { key -> key.toIntOrNull()?.let { cueTimes[it] = times.optLong(key) } }
        }
        saved.optJSONObject("distances")?.let { distances ->
            distances.keys().forEach { key ->
                val index = key.toIntOrNull() ?: return@forEach
                if (index in stages.indices) {
                    val restored = distances.optDouble(key)
                    // Entries for indices outside the stage list are ignored, and invalid meters
                    // become 0.0.
                    clock.distanceByStage[index] = restored.takeIf { value -> value.isFinite() && value >= 0 } ?: 0.0
                }
            }
        }
        gpsPaceEnabled = saved.optBoolean("gpsPaceEnabled")
        saved.optJSONArray("timedDistanceStages")?.let { timed ->
            for (index in 0 until timed.length()) {
                // Missing or non-numeric entries read as -1, which fails the index check.
                if (timed.optInt(index, -1) in stages.indices) clock.timedDistanceStages += timed.optInt(index)
            }
        }
        // Distance and manual stages resume from the saved elapsed value.
        if (clock.stage?.distanceMeters != null || clock.stage?.manual == true) clock.elapsed = saved.optLong("elapsed").coerceAtLeast(0L)
        // Both are empty strings when absent; completionPayload refuses to run while endedAt is
        // blank.
        endedAt = saved.optString("endedAt")
        finishReason = saved.optString("finishReason")
    }

    /**
     * Uses the same offset as the clock, so timestamps from elapsedRealtime line up with the
     * journal's intervals.
     */
    fun wallTimeAt(elapsedRealtimeMillis: Long) = wallOffset + elapsedRealtimeMillis

    /**
     * Returns null when there is no current stage. A structured stage with both bounds wins,
     * truncated to whole units: 300.7 and 330.2 give 300.0 to 330.0. Otherwise the target is
     * parsed from the stage instruction.
     */
    fun targetPace(): Pair<Double, Double>? {
        val stage = clock.stage ?: return null
        workout.stages.getOrNull(stage.stepIndex)?.let { step ->
            val minimum = step.paceMin
            val maximum = step.paceMax
            if (minimum != null && maximum != null) return minimum.toInt().toDouble() to maximum.toInt().toDouble()
        }
        return GpsPaceCoach.target(instruction(stage))
    }

    @Throws(FileNotFoundException::class, JSONException::class)
    fun completionPayload(): JSONObject {
        // Throws IllegalArgumentException unless the clock has finished and an end time is set.
        require(clock.finished && endedAt.isNotBlank())
        val freeRecordingId = workout.freeRecordingId
        return JSONObject()
                .put("planHash", PlanExerciseSteps.fingerprint(source))
                .apply {
                    if (freeRecordingId != null) {
                        put("freeRecordingId", freeRecordingId)
                        put("sport", workout.type)
                    }
                }
                .put("startedAt", Instant.parse(startedAt).truncatedTo(ChronoUnit.SECONDS).toString())
                .put("endedAt", Instant.parse(endedAt).truncatedTo(ChronoUnit.SECONDS).toString())
                .put("phoneGpsRoute", phoneRoute.snapshot())
                .put(
                        "steps",
                        JSONArray().apply {
                            // Structured plans report one entry per guided stage with that stage's
                            // time. Otherwise one entry per plan step uses the step's accumulated
                            // work time. Integer division drops anything under a second: 999 ms
                            // gives 0, and the entry is left out.
                            if (workout.stages.isNotEmpty()) {
                                stages.forEachIndexed { index, stage ->
                                    val seconds = (clock.stageMillis(index) / 1_000).toInt()
                                    if (seconds > 0) {
                                        put(
                                                JSONObject()
                                                        .put("index", index)
                                                        .put("instruction", steps[stage.stepIndex].instruction)
                                                        .put("seconds", seconds)
                                                        .apply { stageMeasurement(index)?.let { measurement -> measurement.keys().forEach { key -> put(key, measurement.get(key)) } } }
                                        )
                                    }
                                }
                            } else {
                                steps.forEachIndexed { index, step ->
                                    val seconds = (clock.workMillis(index) / 1_000).toInt()
                                    if (seconds > 0) {
                                        put(
                                                JSONObject()
                                                        .put("index", index)
                                                        .put("instruction", step.instruction)
                                                        .put("seconds", seconds)
                                                        .apply {
                                                            // Free recordings also carry their
                                                            // measured active intervals.
                                                            if (workout.freeRecordingId != null) {
                                                                // Built plans report only time; free recordings also
                                                                // add the measured intervals and GPS fields.
                                                                stageMeasurement(index)?.let { measurement ->
                                                                    measurement.keys().forEach { key ->
                                                                        put(key, measurement.get(key))
                                                                    }
                                                                }
                                                            }
                                                        }
                                        )
                                    }
                                }
                            }
                        }
                )
    }

    fun save() {
        // A discarded session is never written back, so storage keeps its last saved state.
        if (clock.discarded) return
        // Stored JSON is reread and its fields overwritten, so keys that this method does not
        // write survive.
        val old = runCatching { JSONObject(prefs.getString(key, null) ?: "{}") }.getOrDefault(JSONObject())
        val editor = prefs.edit().putString(key, old
                .put("position", clock.position)
                .put("elapsed", clock.elapsed)
                .put("startedAt", startedAt)
                .put("endedAt", endedAt)
                .put("finishReason", finishReason)
                .put("gpsKilometers", kilometers.json())
                .put("stageMeasurements", JSONObject().also { measurements ->
                    stageJournal.stages.keys.forEach { index ->
                        stageMeasurement(index)?.let { measurement -> measurements.put(index.toString(), measurement) }
                    }
                })
                .put("partialMillis", JSONObject().also { partial -> clock.partialMillis.forEach { (index, millis) -> partial.put(index.toString(), millis) } })
                .put("distances", JSONObject().also { distances -> clock.distanceByStage.forEach { (index, meters) -> distances.put(index.toString(), meters) } })
                .put("gpsPaceEnabled", gpsPaceEnabled)
                .put("timedDistanceStages", JSONArray(clock.timedDistanceStages.toList()))
                .put("spokenCues", JSONObject().also { values -> spokenCues.forEach { (bucket, speed) -> values.put(bucket.toString(), speed) } })
                .put("cueTimes", JSONObject().also { values -> cueTimes.forEach { (bucket, at) -> values.put(bucket.toString(), at) } })
                .toString())
        // commit blocks and reports failure, which check turns into IllegalStateException; apply
        // writes asynchronously and reports nothing.
        if (clock.finished) {
            // A finished session must reach disk synchronously.
            check(editor.commit())
        } else {
            editor.apply()
        }
    }

    @Throws(JSONException::class)
    fun stageMeasurement(index: Int): JSONObject? {
        val measurement = stageJournal.stages[index] ?: return null
        // A stage with no intervals yields null, so save does not persist it and the payload has
        // no measurement fields for it.
        if (measurement.ranges.isEmpty()) return null
        return JSONObject()
                .put("activeIntervals", JSONArray().also { intervals ->
                    measurement.ranges.forEach { range ->
                        intervals.put(JSONArray().put(range.start).put(range.end))
                    }
                })
                .put("intervalsComplete", measurement.complete)
                .apply {
                    // Absence means no proven GPS for this stage.
                    if (measurement.gpsSamples > 0) {
                        put("actualDistanceMeters", measurement.meters)
                        put("gpsCoveredSeconds", measurement.gpsMillis / 1_000.0)
                        put("gpsSamples", measurement.gpsSamples)
                    }
                }
    }

    /**
     * Scans only stages after the current one; returns null when no WORK stage is left.
     */
    fun nextWork() = stages.drop(clock.position + 1).firstOrNull { it.phase == GuidedPhase.WORK }
    /**
     * An override takes precedence; otherwise stepIndex must be valid for steps.
     */
    fun instruction(stage: GuidedStage) = stage.instructionOverride ?: steps[stage.stepIndex].instruction

    /**
     * Cases are checked in order: free recording, rest in a built plan, structured stage, manual
     * stage, distance stage, then plain timed text.
     */
    fun spokenStage(stage: GuidedStage, language: String): String {
        // A free-form session only announces its start.
        if (workout.freeRecordingId != null) {
            return UiLocalizer.ui("Свободная тренировка. Запись маршрута началась.")
        }
        // Rest stages in a structured plan fall through to the structured announcement instead.
        if (stage.phase == GuidedPhase.REST && workout.stages.isEmpty())
                return UiLocalizer.ui("Отдых, ") + WorkoutSpeech.duration(stage.seconds, language)
        // Speech uses a shortened stage name.
        val name = WorkoutSpeech.shortName(name(stage, language))
        workout.stages.getOrNull(stage.stepIndex)?.let { structured ->
            val pace = if (structured.paceMin != null && structured.paceMax != null) WorkoutSpeech.targetPace(structured.paceMin.toInt(), structured.paceMax.toInt(), language) else ""
            // The distance is only announced while GPS pace tracking is on.
            return WorkoutSpeech.announcement(name, pace, stage.seconds, language, stage.distanceMeters?.takeIf { gpsPaceEnabled }?.toInt())
        }
        if (stage.manual) return "$name. " + UiLocalizer.ui("Время не задано. Завершите этап кнопкой далее.")
        stage.distanceMeters?.let { distance ->
            val pace = WorkoutSpeech.pace(instruction(stage), language).orEmpty()
            // With GPS off, the spoken text adds the estimated duration after the distance.
            val targetStatus = if (gpsPaceEnabled) "" else UiLocalizer.ui(". Без GPS, по расчётному времени: ") + WorkoutSpeech.duration(stage.seconds, language)
            return "$name. ${WorkoutSpeech.number(distance.toInt(), language)}" + UiLocalizer.ui(" метров. ") + pace + targetStatus
        }
        return WorkoutSpeech.stage(name, instruction(stage), stage.seconds, language)
    }

    /**
     * A stage label is returned as is; otherwise the name comes from the catalog guide or the step
     * instruction.
     */
    fun name(stage: GuidedStage, language: String): String {
        stage.label?.let { return it }
        val step = steps[stage.stepIndex]
        // An instruction without a prescription that opens with a warm-up prefix in Russian or
        // English, or is a cool-down, counts as a warm-up.
        val warmup = step.prescription == null && (
            step.instruction.startsWith("Разминка", ignoreCase = true) ||
                step.instruction.startsWith("Warm", ignoreCase = true) ||
                PlanExerciseSteps.isCooldown(step.instruction)
            )
        // An explicit warm-up or cool-down keeps its own name instead of the
        // catalog title.
        val catalogGuide = if (warmup) null else step.guide
        catalogGuide?.copy(language)?.title?.let { return it }
        // For example, "Squats 3x10: slow" becomes "Squats 3x10", then "Squats ", then "Squats".
        // Blank results fall back to a localized default, and names are capped at 90 characters.
        val name = step.instruction.substringBefore(':').takeWhile { !it.isDigit() }.trim(' ', '.', ',', '—', '-')
        return name.ifBlank { UiLocalizer.ui("Упражнение") }.take(90)
    }

}
