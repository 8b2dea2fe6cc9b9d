package ru.selmevo.healthconnectinspector

import java.time.LocalDate

/** One dated value of a metric history series. [partial] marks an incomplete value. */
data class MetricHistoryPoint(
    val date: LocalDate,
    val value: Double,
    val partial: Boolean = false,
)
