/*
 * Combines a history spec with a spec from an earlier page. Series are matched by key and their
 * points merged by date. An overlay or nutrient list missing on one side is taken from the other.
 */
@file:JvmName("WeightHistoryDialogKt")

package ru.selmevo.healthconnectinspector

// Points of both series, one per date (the second series wins), sorted by date
private fun mergeSeries(old: MetricHistorySeries, later: MetricHistorySeries?): MetricHistorySeries =
    old.copy(points = (old.points + later?.points.orEmpty()).associateBy { it.date }.values.sortedBy { it.date })

/**
 * Series are matched by key; earlier nutrients whose keys are absent from old are dropped unless
 * old is null.
 */
private fun mergeNutrients(old: List<MetricHistoryNutrient>?, later: List<MetricHistoryNutrient>?): List<MetricHistoryNutrient>? =
    old?.map { item -> item.copy(series = mergeSeries(item.series, later?.firstOrNull { it.series.key == item.series.key }?.series)) } ?: later

/**
 * historyFrom becomes the earlier of the two dates, and earliestDate prefers the earlier page's
 * value.
 */
internal fun mergeMetricHistory(old: MetricHistorySpec, earlier: MetricHistorySpec): MetricHistorySpec =
    old.copy(
        series = old.series.map { mergeSeries(it, earlier.series.firstOrNull { later -> later.key == it.key }) },
        overlay = old.overlay?.let { mergeSeries(it, earlier.overlay) } ?: earlier.overlay,
        nutrients = mergeNutrients(old.nutrients, earlier.nutrients),
        nutrientBalance = mergeNutrients(old.nutrientBalance, earlier.nutrientBalance),
        historyFrom = listOfNotNull(old.historyFrom, earlier.historyFrom).minOrNull(),
        earliestDate = earlier.earliestDate ?: old.earliestDate
    )
