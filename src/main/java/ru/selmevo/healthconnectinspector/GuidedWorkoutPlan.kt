/*
 * Converts plan steps into a flat list of GuidedStage work and rest entries, with durations in
 * seconds. build takes one of two paths. If every step carries a prescription, buildPrescription
 * expands it. Otherwise it parses the free-text steps with regexes: a circuit heading repeats its
 * members in rounds, and rest lengths come from the general-instruction text. For each step,
 * seconds tries a distance-pace estimate, then an explicit time, then a rep count, before using a
 * fallback. duration and the shared time regex handle every time that is parsed.
 */
package ru.selmevo.healthconnectinspector

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Turns plan steps into guided work and rest stages. Distance steps with a target pace use the
 * expected finish time as the work duration.
 */
object GuidedWorkoutPlan {
    /**
     * Captures a number, an optional second number after a dash that forms a range, and a Russian
     * or English minute or second unit; a comma is accepted as the decimal separator.
     */
    private val time = Regex(
        "(\\d+(?:[.,]\\d+)?)(?:\\s*[–—-]\\s*(\\d+(?:[.,]\\d+)?))?\\s*" +
            "(мин(?:ут[а-я]*)?|minutes?|mins?|сек(?:унд[а-я]*)?|seconds?|secs?)\\b",
        RegexOption.IGNORE_CASE
    )

    /**
     * Uses only the first time found. A range is averaged and minutes are multiplied by 60, so
     * "30–45 сек" gives 38 and "1,5 мин" gives 90, clamped to 1..10800.
     */
    fun duration(text: String): Int? = time.find(text)?.let { m ->
        val first = m.groupValues[1].replace(',', '.').toDouble()
        val second = m.groupValues[2].replace(',', '.').toDoubleOrNull() ?: first
        val unit = m.groupValues[3]
        val multiplier = if (unit.startsWith("м", true) || unit.startsWith("m", true)) 60 else 1
        ((first + second) / 2 * multiplier).roundToInt().coerceIn(1, 3 * 3_600)
    }

    /**
     * Returns the estimated seconds plus a flag that is false only when an explicit time was
     * found; paced distances, rep estimates and the fallback all return true.
     */
    fun seconds(step: PlanExerciseStep, fallback: Int): Pair<Int, Boolean> {
        distancePaceSeconds(step.instruction)?.let { return it to true }
        duration(step.instruction)?.let { return it to false }
        // Do not turn a training-zone percentage, range or heart-rate target into a rep count.
        val repLargeRange = "(?<![\\d])(?:([1-9]\\d?)\\s*[x×]\\s*)?(\\d{1,3})(?:\\s*[–—-]\\s*(\\d{1,3}))?"
        val reps = Regex(repLargeRange).find(step.instruction)
        val repWord = step.guide != null ||
            Regex("повтор|раз(?:а)?\\b|reps?|repetitions?|на (?:ногу|руку|сторону)|выпад|отжим|прыж|скруч|" +
                "lunges?|jumps?|push.?ups?", RegexOption.IGNORE_CASE).containsMatchIn(step.instruction)
        val excludedTarget = Regex("км|km|bpm|уд/мин|%", RegexOption.IGNORE_CASE)
            .containsMatchIn(step.instruction)
        // A rep estimate needs a number, a guide or a rep-like word, and no distance, heart-rate
        // or percentage target.
        if (reps != null && repWord && !excludedTarget) {
            val sets = reps.groupValues[1].toIntOrNull() ?: 1
            val minimum = reps.groupValues[2].toInt()
            val maximum = reps.groupValues[3].toIntOrNull() ?: minimum
            val sides = if (Regex("на (?:сторону|ногу|руку)|per side|each (?:side|leg|arm)", RegexOption.IGNORE_CASE)
                    .containsMatchIn(step.instruction)
            ) 2 else 1
            // Each rep counts as three seconds: "3×10–12 на ногу" gives an average of 11 × 3 sets
            // × 2 sides × 3 = 198, kept within 10..10800.
            return ((minimum + maximum) / 2.0 * sets * sides * 3).roundToInt().coerceIn(10, 10_800) to true
        }
        // Without a usable rep count, the fallback is raised to at least 30 seconds.
        return fallback.coerceIn(30, 10_800) to true
    }

    /**
     * Sums distance × pace per km over every leg, so "2 км в темпе 5:30" gives 2 × 330 = 660; text
     * with no leg, or a total outside 1..10800, yields null.
     */
    fun distancePaceSeconds(text: String): Int? {
        val legs = Regex(
            "(\\d+(?:[.,]\\d+)?)\\s*(?:км|km)\\s+(?:в\\s+темпе|с\\s+темпом|по|at(?:\\s+(?:a\\s+)?pace\\s+of)?|@)\\s*" +
                "(\\d{1,2}):([0-5]\\d)\\s*(?:/\\s*(?:км|km))?",
            RegexOption.IGNORE_CASE
        ).findAll(text).toList()
        if (legs.isEmpty()) return null
        val total = legs.sumOf { m ->
            val distance = m.groupValues[1].replace(',', '.').toDouble()
            distance * (m.groupValues[2].toInt() * 60 + m.groupValues[3].toInt())
        }.roundToInt()
        return total.takeIf { it in 1..10_800 }
    }

    fun build(
        steps: List<PlanExerciseStep>,
        workoutMinutes: Int?,
        target: String = ""
    ): List<GuidedStage> {
        if (steps.isNotEmpty() && steps.all { it.prescription != null }) return buildPrescription(steps)
        // General instructions only feed the rest durations; stages come from exercise and rest lines.
        val substeps = steps.indices.filter { !PlanExerciseSteps.isGeneralInstruction(steps[it].instruction) }
        if (substeps.isEmpty()) return emptyList()
        // Only the first circuit heading is used. Its first number sets the round count, clamped
        // to 1..20, or 1 if the heading has no number.
        val circuitStart = steps.indexOfFirst { PlanExerciseSteps.isCircuitHeading(it.instruction) }
        val circuit = if (circuitStart >= 0) PlanExerciseSteps.circuitMembers(steps, circuitStart) else emptyList()
        val rounds = if (circuitStart >= 0)
            Regex("\\d+").find(steps[circuitStart].instruction)?.value?.toInt()?.coerceIn(1, 20) ?: 1
        else 1
        val timeline = mutableListOf<Pair<Int, Int>>() // source step, round (1-based)
        // When the first circuit member is reached, all members are appended once per round and
        // later members are skipped, so a two-member circuit of 3 rounds becomes A1 B1 A2 B2 A3
        // B3; steps outside the circuit get round 1.
        substeps.forEach { index ->
            when (index) {
                circuit.firstOrNull() -> repeat(rounds) { round ->
                    circuit.forEach { member -> timeline += member to round + 1 }
                }
                in circuit -> Unit
                else -> timeline += index to 1
            }
        }
        val textBetweenExercises = steps
            .filter { PlanExerciseSteps.isGeneralInstruction(it.instruction) }
            .joinToString(" ") { it.instruction }
        // Reads the time right after the label, up to the next comma or semicolon, so "между
        // кругами 2 мин, ..." gives 120, capped at 10 minutes; a missing label or time keeps the
        // fallback.
        fun restAfter(label: String, fallback: Int): Int {
            val match = Regex(label, RegexOption.IGNORE_CASE).find(textBetweenExercises) ?: return fallback
            return duration(textBetweenExercises.substring(match.range.last + 1).substringBefore(',').substringBefore(';'))
                ?.coerceIn(1, 10 * 60) ?: fallback
        }
        val betweenExercises = restAfter("между упражнениями|between exercises", 30)
        val betweenCircuits = restAfter("между кругами|between (?:rounds|circuits)", 90)
        // A lone unguided step fills the whole workout length, at least 30 seconds; otherwise 30
        // seconds is the fallback.
        val defaultWork = if (substeps.size == 1 && steps[substeps.single()].guide == null)
            (workoutMinutes ?: 1).times(60).coerceAtLeast(30)
        else 30

        val stages = mutableListOf<GuidedStage>()
        for (position in timeline.indices) {
            val (source, round) = timeline[position]
            val instruction = steps[source].instruction
            val isRest = Regex("""^(?:отдых|пауза|rest|recovery)\b""", RegexOption.IGNORE_CASE)
                .containsMatchIn(instruction)
            if (isRest) {
                stages += GuidedStage(GuidedPhase.REST, source, duration(instruction) ?: betweenExercises, round)
                continue
            }
            val inferredRepetitions = duration(instruction) == null && !Regex("\\d").containsMatchIn(instruction)
            val targetReps = Regex("\\d+(?:\\s*[–—-]\\s*\\d+)?\\s*(?:повтор[а-яё]*|reps?|repetitions?)",
                RegexOption.IGNORE_CASE)
                .find(target)?.value
            // A guided step with no number in its text borrows the rep count from target, except
            // planks and holds, so seconds can estimate its length from reps.
            val timedStep = if (inferredRepetitions && steps[source].guide != null && targetReps != null &&
                !Regex("планк|plank|удерж|hold", RegexOption.IGNORE_CASE).containsMatchIn(instruction)
            ) steps[source].copy(instruction = "$instruction $targetReps") else steps[source]
            val (work, scheduled) = seconds(timedStep, defaultWork)
            val durations = time.findAll(instruction).toList()
            val setCount = Regex("(?:повторить|повторять|repeat)\\s+(\\d+)", RegexOption.IGNORE_CASE)
                .find(instruction)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..100 }
            // Nested rest needs exactly two times, a repeat count of 1..100 and a rest word
            // between the two times: "30 сек, отдых 15 сек, повторить 4" yields four 30-second
            // work stages with three 15-second rests between them.
            val usesNestedRest = durations.size == 2 && setCount != null &&
                Regex("отдых|пауза|rest|recovery", RegexOption.IGNORE_CASE).find(instruction)
                    ?.let { it.range.first > durations[0].range.last && it.range.last < durations[1].range.first } == true
            repeat(if (usesNestedRest) setCount!! else 1) { setIndex ->
                stages += GuidedStage(GuidedPhase.WORK, source, work, round, scheduled)
                if (usesNestedRest && setIndex < setCount!! - 1) {
                    stages += GuidedStage(GuidedPhase.REST, source, duration(durations[1].value)!!, round)
                }
            }
            val next = timeline.getOrNull(position + 1) ?: continue
            // An explicit rest step that follows gets no extra inter-exercise rest.
            if (Regex("""^(?:отдых|пауза|rest|recovery)\b""", RegexOption.IGNORE_CASE)
                    .containsMatchIn(steps[next.first].instruction)
            ) continue
            // Going from the last circuit member back to the first marks a round boundary and uses
            // the between-circuits rest; each rest stage is tagged with the step and round that
            // follow it.
            val endingCircuit = source == circuit.lastOrNull() && next.first == circuit.firstOrNull()
            stages += GuidedStage(GuidedPhase.REST, next.first, if (endingCircuit) betweenCircuits else betweenExercises, next.second)
        }
        return stages
    }

    /**
     * Each set becomes a WORK stage numbered from 1, followed by restSeconds of rest unless the
     * rest is zero or this is the final set of the final step; rest after a step's last set is
     * attributed to the next step index.
     */
    private fun buildPrescription(steps: List<PlanExerciseStep>): List<GuidedStage> = buildList {
        steps.forEachIndexed { sourceIndex, step ->
            val prescription = step.prescription!!
            val (work, scheduled) = prescription.seconds()
            repeat(prescription.sets) { set ->
                add(GuidedStage(GuidedPhase.WORK, sourceIndex, work, set + 1, scheduled))
                if (prescription.restSeconds > 0 && (set < prescription.sets - 1 || sourceIndex < steps.lastIndex)) {
                    add(GuidedStage(GuidedPhase.REST, if (set < prescription.sets - 1) sourceIndex else sourceIndex + 1,
                        prescription.restSeconds, set + 1))
                }
            }
        }
    }

    /**
     * Returns null unless the workout is bodyweight and the weight lies in 20..350; otherwise
     * gives weight × 3 per hour of work, so a weight of 70 over 3,600,000 ms gives 210.
     */
    fun estimatedCalories(workMillis: Long, weight: Double?, bodyWeightWorkout: Boolean): Int? =
        bodyWeightWorkout.takeIf { it }
            ?.let { weight?.takeIf { abs(it).isFinite() && it in 20.0..350.0 } }
            ?.let { ((it * 3.0 * workMillis) / 3_600_000.0).roundToInt() }

}
