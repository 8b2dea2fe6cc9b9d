/*
 * Formats an optional dollar cost with six decimals and a dot separator, and returns a fixed label
 * for null, non-finite or negative values.
 */
package ru.selmevo.healthconnectinspector

import java.util.Locale

internal object AiCostLabel {

    fun format(value: Double?): String {
        if (value == null || !value.isFinite() || value < 0.0) return "Неизвестно"
        // Positive values below one millionth would print as 0.000000, so they get a lower-bound
        // label instead.
        if (value > 0.0 && value < 0.000001) return "< $0.000001"
        return "≈ $" + String.format(Locale.US, "%.6f", value)
    }
}
