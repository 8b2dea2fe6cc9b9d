package ru.selmevo.healthconnectinspector

import java.time.LocalDate

/**
 * Keeps the nearest neighbouring measurements around the selected period.
 *
 * The result is empty unless some kept point is on or after [from] and
 * some kept point is on or before [to].
 */
fun measurementWindowPoints(
    points: List<MetricHistoryPoint>,
    from: LocalDate,
    to: LocalDate
): List<MetricHistoryPoint> {
    val ordered = points.sortedBy { it.date }
    // Nearest point strictly before from; with points on days 1, 5, 20 and period 10..15, the
    // window is [5, 20].
    val beforePeriod = ordered.indices.reversed()
        .firstOrNull { ordered[it].date < from }
        ?.let(ordered::get)
    val daysInsideTo = ordered.filter { it.date in from..to }
    val afterPeriod = ordered.firstOrNull { it.date > to }
    val window = (listOfNotNull(beforePeriod) + daysInsideTo + listOfNotNull(afterPeriod))
    // Points all before from give [last point], which fails the check and yields empty.
    return window.takeIf { kept -> kept.any { it.date >= from } && kept.any { it.date <= to } } ?: emptyList()
}
