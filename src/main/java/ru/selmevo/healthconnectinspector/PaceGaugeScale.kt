/*
 * Places a pace on a 0..1 gauge around a goal range and reports whether it lies within 15 units of
 * that range.
 */
package ru.selmevo.healthconnectinspector

object PaceGaugeScale {
    /** Maps the pace onto 0..1 with the goal centre at 0.5. */
    fun fraction(pace: Double, goal: Pair<Double, Double>): Double {
        val goalCenter = (goal.first + goal.second) / 2.0
        val goalSlack = Math.abs(goal.second - goal.first) / 2.0
        val halfRange = 15.0 + goalSlack
        // Three half ranges on either side reach the gauge edges. For example, goal 300..360 gives
        // centre 330, slack 30 and halfRange 45, so a pace of 375 maps to about 0.667.
        return (0.5 + (pace - goalCenter) / (6.0 * halfRange)).coerceIn(0.0, 1.0)
    }

    fun onTarget(pace: Double, goal: Pair<Double, Double>): Boolean {
        // The goal bounds may come in either order.
        val low = minOf(goal.first, goal.second) - 15.0
        val high = maxOf(goal.first, goal.second) + 15.0
        return pace in low..high
    }
}
