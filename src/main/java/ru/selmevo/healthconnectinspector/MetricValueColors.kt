package ru.selmevo.healthconnectinspector

import androidx.core.graphics.ColorUtils

/**
 * Цвета значений метрик по шкале от зелёного через янтарный к красному.
 */
object MetricValueColors {
    const val UNKNOWN = 0xFF081F3B.toInt()

    // Зелёный, янтарный и красный концы шкалы.
    private val green = 0xFF14532D.toInt()
    private val amber = 0xFF785500.toInt()
    private val red = 0xFF8B1E24.toInt()

    /**
     * 0 — зелёный, 0.5 — янтарный, 1 — красный; значения вне диапазона обрезаются.
     */
    fun severity(value: Float): Int {
        val offset = value.coerceIn(0f, 1f)
        // 0.25 gives an even mix of green and amber.
        return if (offset <= 0.5f) {
            ColorUtils.blendARGB(green, amber, (offset * 2f).toFloat())
        } else {
            ColorUtils.blendARGB(amber, red, ((offset - 0.5f) * 2f).toFloat())
        }
    }

    /** Цвет отклонения значения от базового; без корректных данных — UNKNOWN. */
    fun comparison(
        value: Double?,
        baseline: Double?,
        higherIsBetter: Boolean,
    ): Int {
        // A missing, non-finite or non-positive baseline cannot give a meaningful ratio.
        if (value == null || baseline == null || !value.isFinite() || !baseline.isFinite() || baseline <= 0.0) {
            return UNKNOWN
        }
        val relativeDeviation = value / baseline - 1.0
        // Относительное отклонение ±0.4 доходит до края шкалы.
        val successMargin = 0.8
        // Example with higherIsBetter: value 110 against baseline 100 gives 0.5 - 0.1 / 0.8 =
        // 0.375, leaning toward green.
        val sortedValue = 0.5 - relativeDeviation * (if (higherIsBetter) 1.0 else -1.0) / successMargin
        return severity(sortedValue.toFloat())
    }
}
