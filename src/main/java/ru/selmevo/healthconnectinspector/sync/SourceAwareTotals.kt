/*
 * Totals values over a time window from overlapping records from several sources, giving each
 * piece of time to one record. Records are filtered first. Each source's covered time is then
 * measured without counting overlaps, and this is used for ranking. Finally the window is cut at
 * record boundaries and the pieces are summed.
 */
package ru.selmevo.healthconnectinspector.sync

internal object SourceAwareTotals {
    /**
     * Sums values over [start, end), giving each segment to the highest-ranked record
     * that covers it and prorating that record's value by duration. The preferred
     * source is always ranked before coverage length.
     */
    fun total(
        records: List<SourceInterval>,
        start: Long,
        end: Long,
        preferred: String,
    ): Double {
        if (end <= start) return 0.0
        // Records whose values are non-finite or negative are dropped.
        val clipped = records.filter { record ->
            record.end > record.start &&
                record.start < end &&
                record.end > start &&
                record.value.isFinite() &&
                record.value >= 0.0
        }
        val coverage = clipped.groupBy { it.source }.mapValues { (_, values) ->
            var cursor = start
            var covered = 0L
            values.sortedBy { it.start }.forEach { record ->
                val from = maxOf(start, maxOf(cursor, record.start))
                val to = minOf(end, record.end)
                if (to > from) {
                    covered += to - from
                    cursor = to
                }
            }
            covered
        }
        // Ties go to the source with more coverage, then by name, then to the shorter record, the
        // earlier start and the smaller value.
        val ranked = clipped.sortedWith(
            compareBy<SourceInterval> { if (it.source == preferred) 0 else 1 }
                .thenByDescending { coverage[it.source] ?: 0 }
                .thenBy { it.source }
                .thenBy { it.end - it.start }
                .thenBy { it.start }
                .thenBy { it.value },
        )
        val points = clipped
            .flatMap { listOf(maxOf(start, it.start), minOf(end, it.end)) }
            .distinct()
            .sorted()
        return points.zipWithNext().sumOf { (segmentStart, segmentEnd) ->
            val owner = ranked.firstOrNull { it.start <= segmentStart && it.end >= segmentEnd }
            if (owner == null) {
                0.0
            } else {
                // A value of 100 over [0,10) in the window [5,20) contributes 100*5/10 = 50.
                owner.value * (segmentEnd - segmentStart).toDouble() /
                    (owner.end - owner.start).toDouble()
            }
        }
    }
}
