/*
 * Turns a target and a received amount into a balance state, plus a marker position and an
 * intensity for drawing the scale.
 */
package ru.selmevo.healthconnectinspector

import kotlin.math.abs
import kotlin.math.max

object NutritionBalance {
    enum class State { UNKNOWN, PARTIAL, UNDER, AT_TARGET, OVER }

    data class Indicator(
        val state: State,
        val position: Float?,
        val intensity: Float,
        val incomplete: Boolean
    )

    fun indicator(target: Double?, received: Double?, complete: Boolean): Indicator {
        if (target == null || received == null || !target.isFinite() || !received.isFinite() || target < 0.0 || received < 0.0) {
            return Indicator(State.UNKNOWN, null, 0f, incomplete = !complete)
        }
        val difference = received - target
        val tolerance = 0.0
        val state = when {
            // For an incomplete day, any amount at or below target is PARTIAL, so only OVER can be
            // reported before the day is complete.
            !complete && difference <= tolerance -> State.PARTIAL
            difference > tolerance -> State.OVER
            difference < -tolerance -> State.UNDER
            else -> State.AT_TARGET
        }
        val reference = max(max(target, received), 1.0)
        val total = (target / reference) + (received / reference)
        /**
         * The offset is the share difference scaled by 0.42; for example, target 2000 and received
         * 1000 give reference 2000, total 1.5 and a position of 0.5 - 0.14 = 0.36.
         */
        val coordinate = (0.5 + (if (total > 0.0) ((received / reference) - (target / reference)) / total else 0.0) * 0.42)
            .coerceIn(0.08, 0.92)
            .toFloat()
        /**
         * This is the relative deviation, so 2500 against 2000 gives 0.25; with a zero target, any
         * excess counts as full intensity.
         */
        val severity = if (target > 0.0) abs(difference) / target else if (difference > 0.0) 1.0 else 0.0
        return Indicator(state, coordinate, severity.coerceIn(0.0, 1.0).toFloat(), incomplete = !complete)
    }
}
