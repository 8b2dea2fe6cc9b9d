/*
 * Reduces weight readings to one per local day and scores each change against the goal.
 */
package ru.selmevo.healthconnectinspector

import java.time.ZoneId
import kotlin.math.abs

internal object WeightTrend {
    /**
     * Keeps the latest reading of each day in the zone. groupBy never makes empty groups, so
     * maxByOrNull always finds one.
     */
    fun dailyLatest(points: List<WeightPoint>, zone: ZoneId): List<WeightPoint> = points.groupBy { it.time.atZone(zone).toLocalDate() }.map { (_, dayPoints) -> dayPoints.maxByOrNull { it.time }!! }.sortedBy { it.time }
    /**
     * Returns 1 if the change moves toward the goal and -1 if it moves away. Returns 0 if there is
     * no previous value, either value is not finite, the change is under 0.05, or the goal is
     * neither "lose" nor "gain".
     */
    fun direction(current: Double, previous: Double?, goal: String): Int = if (previous == null || !current.isFinite() || !previous.isFinite() || abs(current - previous) < 0.05) 0 else when (goal) { "lose" -> if (current < previous) 1 else -1; "gain" -> if (current > previous) 1 else -1; else -> 0 }
}
