/*
 * Updates the day-energy JSON in place so its basal value and running total match the current
 * time.
 */
package ru.selmevo.healthconnectinspector

import java.time.Instant
import org.json.JSONObject

/** BMR accrues linearly over the day; advance() shifts spentSoFar by the change in accrued BMR. */
object FoodEnergyClock {
    /**
     * Returns null for a non-finite or negative daily rate, or for an empty or reversed day.
     * Otherwise it multiplies daily by the elapsed fraction clamped to 0..1, so 1800 at 6 of 24
     * hours gives 450.
     */
    fun basalAt(daily: Double, start: Long, end: Long, now: Long) =
        if (!daily.isFinite() || daily < 0 || end <= start) null
        else daily * ((now - start).toDouble() / (end - start)).coerceIn(0.0, 1.0)

    fun advance(energy: JSONObject, now: Long = Instant.now().epochSecond): Boolean {
        if (!energy.has("dayStartEpoch") || !energy.has("dayEndEpoch") || energy.isNull("bmrDaily")) return false
        val basal = basalAt(
            energy.optDouble("bmrDaily"),
            energy.optLong("dayStartEpoch"),
            energy.optLong("dayEndEpoch"),
            now,
        ) ?: return false
        val old = energy.optDouble("bmrSoFar", Double.NaN)
        val spent = energy.optDouble("spentSoFar", Double.NaN)
        energy.put("bmrSoFar", kotlin.math.round(basal))
        // With bmrSoFar 400, spentSoFar 1000 and basal 450, spentSoFar becomes 1050.
        if (old.isFinite() && spent.isFinite()) energy.put("spentSoFar", kotlin.math.round(spent - old + basal))
        return true
    }
}
