package ru.selmevo.healthconnectinspector

import org.json.JSONObject

/**
 * Macro columns (label to JSON key) and extraction of their known, finite, non-negative values.
 */
object FoodMacroAmounts {
    /**
     * Missing, null, non-numeric, NaN, infinite and negative values are dropped, so the result can
     * be shorter than items.
     */
    fun values(items: List<JSONObject>, key: String): List<Double> =
        items.mapNotNull { item ->
            if (!item.has(key) || item.isNull(key)) return@mapNotNull null
            item.optDouble(key, Double.NaN).takeIf { it.isFinite() && it >= 0.0 }
        }

    val columns = listOf(
        "Белки" to "proteinG",
        "Жиры" to "fatG",
        "Углеводы" to "carbsG"
    )
}
