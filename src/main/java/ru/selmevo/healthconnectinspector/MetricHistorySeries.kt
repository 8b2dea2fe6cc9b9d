package ru.selmevo.healthconnectinspector

/** One labelled series of a metric history: its points and how its values format. */
data class MetricHistorySeries(
    val key: String,
    val labelRu: String,
    val labelEn: String,
    val points: List<MetricHistoryPoint>,
    /** Formats a value for display. */
    val valueRu: (Double) -> String,
    val valueEn: (Double) -> String,
    /** Formats a value as an axis label. */
    val axis: (Double) -> String,
    val zeroBased: Boolean = false,
    /** Zero means nothing was recorded that day, so the chart leaves the day out. */
    val omitZero: Boolean = false,
)
