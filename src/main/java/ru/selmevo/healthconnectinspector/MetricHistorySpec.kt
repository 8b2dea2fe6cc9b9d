package ru.selmevo.healthconnectinspector

/**
 * Describes a metric over time: one or more series, with optional overlay, nutrient data,
 * actions and history bounds.
 */
internal data class MetricHistorySpec(
    val titleRu: String,
    val titleEn: String,
    val scene: MetricIllustrations.Scene,
    val series: List<MetricHistorySeries>,
    val overlay: MetricHistorySeries? = null,
    val nutrients: List<MetricHistoryNutrient>? = null,
    val onAnalyze: (() -> Unit)? = null,
    val nutrientBalance: List<MetricHistoryNutrient>? = null,
    val historyFrom: java.time.LocalDate? = null,
    val earliestDate: java.time.LocalDate? = null,
    /** Loads this spec again for an explicit start date. */
    val loadEarlier: (suspend (java.time.LocalDate) -> MetricHistorySpec)? = null,
)
