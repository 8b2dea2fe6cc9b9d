/*
 * Totals one origin's values over a time window, returning null when the window is empty or no
 * usable records remain.
 */
package ru.selmevo.healthconnectinspector.sync

object WorkoutOriginMetrics {
    fun total(records: List<SourceInterval>, start: Long, end: Long, origin: String): Double? {
        if (end <= start) return null
        return records
            .filter {
                // Keeps only records of the origin that overlap the window, have positive length,
                // and carry finite non-negative values.
                it.source == origin && it.end > it.start && it.start < end && it.end > start &&
                    it.value.isFinite() && it.value >= 0.0
            }
            .takeIf { it.isNotEmpty() }
            ?.let { SourceAwareTotals.total(it, start, end, origin) }
    }
}
