/*
 * Stateless helpers for a weekly review that work on dates, counts and text lines; the numeric
 * helpers return null when their input yields nothing usable.
 */
package ru.selmevo.healthconnectinspector

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlin.math.abs

internal object WeeklyReviewMath {
    fun previousWeek(today: LocalDate): Pair<LocalDate, LocalDate> {
        // previousOrSame keeps a Monday as is, so on Monday or Wednesday alike the result is the
        // full Monday–Sunday week before the current one.
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1)
        return monday to monday.plusDays(6)
    }

    /**
     * Matched is clamped to planned: planned 4 with matched 5 gives 100, with matched 3 gives 75.
     */
    fun completion(planned: Int, matched: Int?): Int? =
        if (planned > 0 && matched != null) (matched.coerceIn(0, planned) * 100.0 / planned).toInt() else null

    /**
     * abs of NaN or infinity fails this test, so only finite values are averaged.
     */
    fun mean(values: List<Double>): Double? =
        values.filter { abs(it) <= Double.MAX_VALUE }.takeIf { it.isNotEmpty() }?.average()

    /**
     * "/10" is checked before '%', so a line with both uses the out-of-ten scale; for "Sleep:
     * 7,5/10" the number 7.5 maps to 75.
     */
    fun gauge(line: String): Int? {
        val scale = when {
            "/10" in line -> 10
            '%' in line -> 100
            else -> return null
        }
        // Any Unicode digits and a comma or Arabic decimal separator are normalised to ASCII
        // before parsing.
        val number = line.substringBefore(if (scale == 10) "/10" else "%")
            .substringAfterLast(':')
            .let { Regex("""[\p{Nd}]+(?:[.,٫][\p{Nd}]+)?""").findAll(it).lastOrNull()?.value }
            ?.map { if (it.isDigit()) '0' + it.digitToInt() else '.' }
            ?.joinToString("")
            ?.toDoubleOrNull()
            ?: return null
        return (number / scale * 100).toInt().coerceIn(0, 100)
    }
}
