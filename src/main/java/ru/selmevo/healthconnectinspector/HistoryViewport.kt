package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong

/**
 * The range of days a metric history chart shows: two weeks ending today at first, zoomed and
 * panned by the user, never past today nor before the earliest day with data.
 */
internal class HistoryViewport(private val today: LocalDate, private val earliest: LocalDate) {
    private var days = 14L
    var end: LocalDate = today
        private set
    val start: LocalDate get() = end.minusDays(days - 1)

    // A range shorter than a week says little; longer than a year is unreadable.
    private val maxDays get() = (ChronoUnit.DAYS.between(earliest, today) + 1).coerceIn(14L, 366L)

    val canOlder: Boolean get() = start > earliest
    val canNewer: Boolean get() = end < today

    /** A factor above 1 shows fewer days; the day under [focus] (0 left … 1 right) stays in place. */
    fun zoom(factor: Float, focus: Float) {
        if (!factor.isFinite() || factor <= 0f) return
        val share = focus.coerceIn(0f, 1f)
        val anchor = start.plusDays(((days - 1) * share).roundToLong())
        val newDays = (days / factor).roundToLong().coerceIn(7L, maxDays)
        end = anchor.plusDays(((newDays - 1) * (1f - share)).roundToLong())
        days = newDays
        clamp()
    }

    /** Moves by a share of the shown range; a positive delta moves toward older days. */
    fun pan(delta: Double) {
        if (!delta.isFinite()) return
        end = end.minusDays((delta * days).roundToLong())
        clamp()
    }

    private fun clamp() {
        if (end > today) end = today
        val oldestEnd = minOf(today, earliest.plusDays(days - 1))
        if (end < oldestEnd) end = oldestEnd
    }
}
