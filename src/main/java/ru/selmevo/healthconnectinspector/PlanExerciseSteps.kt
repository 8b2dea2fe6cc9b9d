/*
 * Turns a planned workout into an ordered list of exercise steps with stable ids, and classifies
 * step text with regular expressions. forWorkout picks the source: it uses stages first, then
 * structured exercises checked against the plan text, and otherwise hands free text to parse.
 * parse splits the text into lines and keeps headings, rest notes and cooldowns whole. Lines
 * naming two or more catalog exercises are cut at each mention, and a step is linked to a catalog
 * exercise only when exactly one is mentioned. circuitMembers then groups the steps after a round
 * heading, and load and minutes total completion records.
 */
package ru.selmevo.healthconnectinspector

import java.security.MessageDigest

import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

object PlanExerciseSteps {
    /**
     * Matches anywhere in the type and ignores case, so any label containing a listed fragment
     * counts; for example, "Upper body strength" returns true.
     */
    fun requiresCatalog(type: String): Boolean =
        Regex(
            "strength|силов|resistance|calisthenics|bodyweight|functional|" +
                "circuit|функциональн|кругов|офп|mobility",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(type)

    /**
     * Stages win over exercises. Free-text parsing runs only when both lists are empty, and it
     * falls back from instructions to target to title while each is blank.
     */
    fun forWorkout(workout: PlannedWorkout): List<PlanExerciseStep> =
        if (workout.stages.isNotEmpty()) {
            // Each id hashes the position together with the stage text, so two identical stages
            // still get distinct ids.
            workout.stages.mapIndexed { index, stage ->
                PlanExerciseStep(
                    id = fingerprint("$index:$stage"),
                    instruction = "${stage.label}: ${stage.description()}",
                    guide = null,
                )
            }
        } else if (workout.exercises.isEmpty()) {
            parse(workout.instructions.ifBlank { workout.target.ifBlank { workout.title } })
        } else {
            // Each structured instruction must appear verbatim in the plan instructions. Otherwise
            // require throws IllegalArgumentException and the whole call fails rather than
            // returning partial steps.
            workout.exercises.mapIndexed { index, exercise ->
                require(workout.instructions.contains(exercise.instruction)) {
                    "Structured step differs from plan text"
                }
                PlanExerciseStep(
                    id = fingerprint("$index:${exercise.instruction}"),
                    instruction = exercise.instruction,
                    guide = ProductionExerciseCatalog.guide(exercise.exerciseId),
                    prescription = exercise,
                )
            }
        }

    fun isCircuitHeading(text: String): Boolean {
        val normalized = text.trim()
        // The whole trimmed text must match: an optional section label, a count or range, a rounds
        // word and an optional "по N упражнений" tail. So "Circuit: 3 rounds" and "2–3 круга:"
        // match, while "3 rounds of squats" does not.
        return Regex(
            "^(?:(?:основная часть|круговая часть|main (?:part|set)|circuit)\\s*[:—-]?\\s*)?" +
                "\\d+(?:\\s*[–—-]\\s*\\d+)?\\s*" +
                "(?:круг(?:а|ов)?|rounds?|circuits?)" +
                "(?:\\s+по\\s+\\d+\\s+упражнени[а-яё]*)?\\s*[:—-]?\\s*$",
            RegexOption.IGNORE_CASE,
        ).matches(normalized)
    }

    /**
     * The caret applies to every alternative, so each pattern must open the text: "Rest between
     * rounds 60 s" matches, but "Squats, rest between sets" does not.
     */
    fun isGeneralInstruction(text: String): Boolean =
        isCircuitHeading(text) ||
            Regex(
                "^(?:(?:отдых|пауза|rest|recover(?:y)?)\\s+(?:между|between)\\b|" +
                    "между (?:упражнениями|кругами|подходами)\\b|" +
                    "не (?:опускай|делай|задерживай)|" +
                    "важно[:!]|если .*дискомфорт)",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(text)

    fun isCooldown(text: String): Boolean =
        Regex("^(?:заминка|cool[- ]?down)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)

    /**
     * heading must be a valid index, or steps[heading] throws. Example: for [heading, squat, rest
     * between sets, push-up, cooldown] with heading 0, the scan stops at the cooldown and skips
     * the rest note, giving [1, 3].
     */
    fun circuitMembers(steps: List<PlanExerciseStep>, heading: Int): List<Int> =
        if (!isCircuitHeading(steps[heading].instruction)) emptyList()
        else ((heading + 1) until steps.size)
            .takeWhile { !isCircuitHeading(steps[it].instruction) && !isCooldown(steps[it].instruction) }
            .filterNot { isGeneralInstruction(steps[it].instruction) }

    /**
     * Equal text always yields an equal id, so ids stay stable when the same plan is parsed again.
     */
    fun fingerprint(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .joinToString("") { "".format(it) }

    /**
     * Unlike parse, this does not exempt general instructions or circuit headings from splitting
     * and catalog linking.
     */
    fun legacyParse(text: String): List<PlanExerciseStep> {
        val rawLines = text.trim()
            .split(Regex(""))
            .map { it.trim().replace(Regex(""), "") }
            .filter(String::isNotBlank)
        val lines = rawLines.flatMap { line ->
            val mentions = ExerciseCatalog.mentions(line)
            // Text such as "squats or lunges" names two exercises but offers a single choice, so
            // it stays one step.
            if (mentions.size < 2 ||
                Regex("\\b(?:or|или|instead)\\b", RegexOption.IGNORE_CASE).containsMatchIn(line)
            ) return@flatMap listOf(line)
            buildList {
                // Any text before the first mention is kept as its own step instead of being
                // dropped.
                val prefix = line.substring(0, mentions.first().start).trim()
                if (prefix.isNotBlank()) add(prefix)
                mentions.forEachIndexed { index, mention ->
                    add(
                        line.substring(
                            mention.start,
                            (mentions.getOrNull(index + 1)?.start ?: line.length),
                        ).trim().trimEnd(*charArrayOf())
                    )
                }
            }
        }
        return lines.mapIndexed { index, line ->
            val singleMatch = ExerciseCatalog.mentions(line).singleOrNull()
            PlanExerciseStep(fingerprint("$index:$line"), line, singleMatch?.exercise)
        }
    }

    fun parse(text: String): List<PlanExerciseStep> {
        val rawLines = text.trim()
            .split(Regex(""))
            .map { it.trim().trimStart(*charArrayOf()) }
            .flatMap { line ->
                if (line.isBlank()) return@flatMap emptyList()
                // General instructions, cooldowns and phase labels stay as single steps.
                if (
                    isGeneralInstruction(line) ||
                    isCooldown(line) ||
                    line.startsWith("", true) ||
                    line.startsWith("Warm", true)
                ) return@flatMap listOf(line)
                // With two or more matches, the text before the first match becomes a step. Each
                // later piece runs from the end of one match to the start of the next, so the
                // matched text itself is not kept.
                val words = Regex("").findAll(line).toList()
                val exercisePrescriptions = if (words.size >= 2) buildList {
                    val prefix = line.substring(0, words.first().range.first)
                        .trim().trimEnd(*charArrayOf())
                        .takeIf(String::isNotBlank)
                    if (prefix != null) add(prefix)
                    words.forEachIndexed { index, word ->
                        add(
                            line.substring(
                                word.range.last + 1,
                                words.getOrNull(index + 1)?.range?.first ?: line.length,
                            ).trim().trimEnd(*charArrayOf())
                        )
                    }
                } else listOf(line.replace(Regex(""), ""))
                exercisePrescriptions.flatMap { prescription ->
                    val mentions = ExerciseCatalog.mentions(prescription)
                    // Circuit headings stay whole even when they mention several exercises.
                    if (isCircuitHeading(prescription) || mentions.size < 2 ||
                        Regex("\\b(?:or|или|instead)\\b", RegexOption.IGNORE_CASE)
                            .containsMatchIn(prescription)
                    ) return@flatMap listOf(prescription)
                    buildList {
                        val prefix = prescription.substring(0, mentions.first().start)
                            .trim().takeIf(String::isNotBlank)
                        if (prefix != null) add(prefix)
                        mentions.forEachIndexed { index, mention ->
                            add(
                                prescription.substring(
                                    mention.start,
                                    mentions.getOrNull(index + 1)?.start ?: prescription.length,
                                ).trim().trimEnd(*charArrayOf())
                            )
                        }
                    }
                }
            }.filter(String::isNotBlank)
        // Including the index in the hash keeps repeated lines apart, so "squats" at positions 2
        // and 5 get different ids.
        return rawLines.mapIndexed { index, line ->
            val id = fingerprint("$index:$line")
            // A rest note that mentions an exercise is never linked to it, so it is not treated as
            // that exercise's step.
            val exercise = if (isGeneralInstruction(line)) null
                else ExerciseCatalog.mentions(line).singleOrNull()?.exercise
            PlanExerciseStep(id, line, exercise)
        }
    }

    /**
     * Sums minutes times effort per completion: 10 minutes at effort 3 plus 5 minutes at effort 4
     * gives 50, and an empty collection gives 0.
     */
    fun load(completions: Collection<ExerciseCompletion>): Int =
        completions.sumOf { it.minutes * it.effort }

    fun minutes(completions: Collection<ExerciseCompletion>): Int = completions.sumOf { it.minutes }
}
