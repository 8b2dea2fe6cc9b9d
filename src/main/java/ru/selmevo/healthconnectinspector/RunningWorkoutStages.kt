/*
 * Expands a list of plan steps into a flat list of guided stages for an interval run, and returns
 * null unless at least one step's instruction contains a repeat-distance pattern. A repeat step
 * becomes alternating WORK and REST stages. A step starting with "Сустав" becomes a single joint
 * stage. A warm-up or cool-down step becomes its own stage, optionally followed by a joint stage
 * and stride stages. Any other step adds nothing. Durations come from GuidedWorkoutPlan.duration,
 * with a fallback to the first mm:ss value, and a missing duration becomes a one-second stage
 * marked manual.
 */
package ru.selmevo.healthconnectinspector

import kotlin.math.roundToInt

object RunningWorkoutStages {
    /**
     * Group 1 is the repeat count, group 2 the distance (dot or comma decimal) and group 3 the
     * unit; for example "6x400 м" gives 6, "400" and "м".
     */
    private val repeatDistance = Regex(
        "(\\d{1,2})\\s*(?:[xх×]|(?:повтор(?:ов|ения|а)?|отрезк(?:ов|а)?|repeats?)\\s+по)\\s*(\\d+(?:[.,]\\d+)?)\\s*(км|km|м|m)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Group 1 is the number of strides and group 2 their length in seconds.
     */
    private val stride = Regex("(\\d{1,2})\\s*ускорени[а-яё]*\\s*по\\s*(\\d+)\\s*сек", RegexOption.IGNORE_CASE)
    /**
     * Group 1 is a single mm:ss pace or a dash-separated range of two, which must be followed by
     * "/км" or "/km".
     */
    private val pace = Regex("(\\d{1,2}:[0-5]\\d(?:\\s*[–—-]\\s*\\d{1,2}:[0-5]\\d)?)\\s*/\\s*(?:км|km)", RegexOption.IGNORE_CASE)

    /**
     * Returns null when neither GuidedWorkoutPlan.duration nor an mm:ss value matches; "1:30"
     * falls through to 1 × 60 + 30 = 90.
     */
    private fun seconds(text: String) =
        GuidedWorkoutPlan.duration(text) ?: Regex("\\b(\\d{1,2}):([0-5]\\d)").find(text)
            ?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    fun build(steps: List<PlanExerciseStep>, target: String): List<GuidedStage>? {
        if (steps.none { repeatDistance.containsMatchIn(it.instruction) }) return null
        val stages = mutableListOf<GuidedStage>()
        steps.forEachIndexed { exercise, step ->
            val instruction = step.instruction
            val repeat = repeatDistance.find(instruction)
            if (repeat != null) {
                // Clamps the count to 1..50, so "0x400 м" still yields one repeat.
                val repeats = repeat.groupValues[1].toInt().coerceIn(1, 50)
                // Kilometre units are scaled to metres, so "1,5 км" becomes 1500.0.
                val distance = repeat.groupValues[2].replace(',', '.').toDouble() *
                    if (repeat.groupValues[3].lowercase() in listOf("км", "km")) 1000 else 1
                // An out-of-range distance aborts the whole build, discarding stages already made
                // for earlier steps.
                if (distance !in 10.0..99999.0) return null
                // A pace in the step itself takes precedence over one in the workout target.
                val targetPace = pace.find(instruction)?.groupValues?.get(1) ?: pace.find(target)?.groupValues?.get(1)
                // A pace range such as "5:10–5:30" is averaged into seconds per kilometre
                val paceSeconds = targetPace?.split('–', '—', '-')?.map { value ->
                    val parts = value.trim().split(':')
                    // "5:00" gives [300]. "5:10–5:30" gives 310 and 330, which average to 320.
                    parts[0].toInt() * 60 + parts[1].toInt()
                }?.average()
                // Falls back to 360 s/km when no pace is found. For example, 400 m at 320 s/km is
                // 0.4 × 320 = 128 s, and the result is never below 1.
                val durationSeconds = (distance / 1000 * (paceSeconds ?: 360.0)).roundToInt().coerceAtLeast(1)
                // Takes the text after the first recovery keyword, first in the instruction and
                // then in the target. It is empty when neither has one, and then seconds() is
                // expected to give null.
                val recoveryText = Regex("между повторениями|между отрезками|отдых|recovery|rest", RegexOption.IGNORE_CASE)
                    .find(instruction)?.let { instruction.substring(it.range.last + 1) }
                    ?: Regex("между повторениями|между отрезками|отдых|recovery|rest", RegexOption.IGNORE_CASE)
                        .find(target)?.let { target.substring(it.range.last + 1) }.orEmpty()
                val recovery = seconds(recoveryText)
                val recoveryPace = pace.find(recoveryText)?.groupValues?.get(1)
                // A REST stage follows every repeat except the last, so 6 repeats produce 11
                // stages.
                repeat(repeats) { sequence ->
                    stages += GuidedStage(GuidedPhase.WORK, exercise, durationSeconds, sequence + 1, true,
                        "Основная часть — отрезок ${sequence + 1} из $repeats",
                        "${distance.roundToInt()} м" + if (targetPace == null) " · целевой темп не указан"
                        else " · темп ${targetPace}/км",
                        distanceMeters = distance)
                    if (sequence < repeats - 1) {
                        // Without a recovery duration, the rest lasts a nominal 1 second and is
                        // flagged manual.
                        stages += GuidedStage(GuidedPhase.REST, exercise, recovery ?: 1, sequence + 1, false,
                            "Восстановление после отрезка ${sequence + 1}",
                            (recovery?.let { "Отдых $it секунд" } ?: "Длительность отдыха не указана. Перейдите к следующему этапу вручную.") +
                                (recoveryPace?.let { " · темп ${it}/км" } ?: " · очень лёгкая трусца"),
                            manual = recovery == null)
                    }
                }
            } else if (instruction.startsWith("Сустав", true)) {
                GuidedWorkoutPlan.duration(instruction).also { seconds ->
                    stages += GuidedStage(GuidedPhase.WORK, exercise, seconds ?: 1, 0, false,
                        "Суставная разминка", instruction, manual = seconds == null)
                }
            } else if (instruction.startsWith("Разминка", true) || PlanExerciseSteps.isCooldown(instruction)) {
                // The description is cut before ", сустав" because a joint part is emitted as a
                // separate stage below.
                GuidedWorkoutPlan.duration(instruction).also { seconds ->
                    stages += GuidedStage(GuidedPhase.WORK, exercise, seconds ?: 1, 0, false,
                        if (PlanExerciseSteps.isCooldown(instruction)) UiLocalizer.ui("Заминка") else UiLocalizer.ui("Разминка"),
                        instruction.substringBefore(", сустав"), manual = seconds == null)
                }
                // The joint fragment runs up to the next comma or period, and its own duration
                // decides whether it is manual.
                Regex("сустав[^,.]*", RegexOption.IGNORE_CASE).find(instruction)?.value?.let { joint ->
                    val jointSeconds = GuidedWorkoutPlan.duration(joint)
                    stages += GuidedStage(GuidedPhase.WORK, exercise, jointSeconds ?: 1, 0, false,
                        "Суставная разминка", joint, manual = jointSeconds == null)
                }
                // Strides are clamped to 1..20 and use the captured seconds as duration. Each rest
                // between them is manual and lasts 1 second.
                stride.find(instruction)?.let { match ->
                    val count = match.groupValues[1].toInt().coerceIn(1, 20)
                    repeat(count) { sequence ->
                        stages += GuidedStage(GuidedPhase.WORK, exercise, match.groupValues[2].toInt(), sequence + 1, false,
                            "Ускорение ${sequence + 1} из $count",
                            "Ускорение. Целевой темп не указан в плане.")
                        if (sequence < count - 1) stages += GuidedStage(GuidedPhase.REST, exercise, 1, sequence + 1, false,
                            "Восстановление", "Длительность отдыха не указана. Перейдите к следующему этапу вручную.", manual = true)
                    }
                }
            }
        }
        // Returns null rather than an empty list when no step produced a stage.
        return stages.takeIf { it.isNotEmpty() }
    }
}
