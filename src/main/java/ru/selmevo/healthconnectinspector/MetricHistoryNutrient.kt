/*
 * Pairs a metric history series with an integer colour value.
 */
package ru.selmevo.healthconnectinspector

data class MetricHistoryNutrient(val series: MetricHistorySeries, val color: Int)
