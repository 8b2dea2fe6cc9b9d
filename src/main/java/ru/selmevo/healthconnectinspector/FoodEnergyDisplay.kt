/*
 * Builds a display value from the energy JSON. spentSoFar is kept only if it is finite and
 * non-negative, and a kept value is marked partial unless "complete" is true.
 */
package ru.selmevo.healthconnectinspector

import org.json.JSONObject

data class FoodEnergyDisplay private constructor(val spent: Double?, val partial: Boolean) {
    companion object {
        fun of(spent: Double?, complete: Boolean): FoodEnergyDisplay {
            val value = spent?.takeIf { it.isFinite() && it >= 0.0 }
            return FoodEnergyDisplay(value, value != null && !complete)
        }

        fun from(energy: JSONObject?) = of(
            energy?.takeUnless { it.isNull("spentSoFar") }?.optDouble("spentSoFar", Double.NaN),
            energy?.optBoolean("complete", false) == true,
        )
    }
}
