/*
 * Takes distance from the same source that the step policy picks for the window. It sums only that
 * source's records and reuses the step rank and coverage, so no step source means no distance.
 */
package ru.selmevo.healthconnectinspector.sync

object DistanceSourcePolicy {
    fun select(records: List<SourceInterval>, start: Long, end: Long): SelectedDistance? {
        val steps = StepSourcePolicy.select(records, start, end) ?: return null
        val selected = records.filter { it.source == steps.source }
        return SelectedDistance(
            meters = SourceAwareTotals.total(selected, start, end, steps.source),
            source = steps.source,
            rank = steps.rank,
            coveredMillis = steps.coveredMillis
        )
    }
}
