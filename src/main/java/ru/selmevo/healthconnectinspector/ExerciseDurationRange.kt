/*
 * Estimates an upper time limit in minutes for an exercise instruction text. It adds up every
 * duration phrase it finds, converting seconds and hours to minutes. It then multiplies by a
 * repetition count read from the text before the first duration. With no durations it uses
 * workoutMinutes or 15, then doubles and clamps the result.
 */
package ru.selmevo.healthconnectinspector

internal object ExerciseDurationRange {
    /**
     * Matches a number or a range such as "2-3 min"; the lookbehind stops a match from starting
     * inside a longer number or after a colon, as in "1:30".
     */
    private val duration = Regex(
        """(?<![\d:])(\d+(?:[.,]\d+)?)(?:\s*[–—-]\s*(\d+(?:[.,]\d+)?))?\s*(minutes?|mins?|мин(?:ут(?:ы|а|у)?)?|seconds?|secs?|сек(?:унд(?:ы|а|у)?)?|hours?|hrs?|час(?:а|ов)?)\b""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Anchored to the end of the searched text, so only a count written directly before the first
     * duration, such as "3 x" or "4 rounds of", counts.
     */
    private val repeats = Regex(
        """(\d+)\s*(?:[x×]|repeats?\s+of|rounds?\s+of|повтор(?:ов|а)?\s+по|подход(?:ов|а)?\s+по)\s*$""",
        RegexOption.IGNORE_CASE
    )

    fun maximum(instruction: String, workoutMinutes: Int?): Int {
        // Durations directly followed by "/" (e.g. "30/30 seconds") are not counted.
        val matches = duration.findAll(instruction).filterNot { match ->
            instruction.substring(match.range.last + 1).trimStart().startsWith("/")
        }.toList()
        // Example: "3 x 30 sec, 1 min" gives 0.5 + 1 = 1.5 minutes per repetition.
        val oneRepetitionMinutes = matches.sumOf { match ->
            val value = (match.groupValues[2].ifBlank { match.groupValues[1] })
                .replace(',', '.')
                .toDouble()
            val unit = match.groupValues[3].lowercase()
            when {
                unit.startsWith("s") || unit.startsWith("сек") -> value / 60.0
                unit.startsWith("h") || unit.startsWith("час") -> value * 60.0
                else -> value
            }
        }
        // A missing or unparsable count gives 1, and a found count is clamped to 1..100; the
        // example above gives 1.5 * 3 = 4.5, so the result is ceil(9.0) = 9.
        val repetitions = matches.firstOrNull()?.let { first ->
            repeats.find(instruction.substring(0, first.range.first))
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull()
                ?.coerceIn(1, 100)
        } ?: 1
        val minutes = when {
            oneRepetitionMinutes > 0.0 -> oneRepetitionMinutes * repetitions
            // Zero or negative workoutMinutes are ignored in favour of the 15-minute default.
            workoutMinutes != null && workoutMinutes > 0 -> workoutMinutes.toDouble()
            else -> 15.0
        }
        // Allows up to twice the estimated minutes, bounded to 2..300.
        return kotlin.math.ceil(minutes * 2).toInt().coerceIn(2, 300)
    }
}
