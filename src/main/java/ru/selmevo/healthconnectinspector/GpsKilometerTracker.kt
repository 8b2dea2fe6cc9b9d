/*
 * Converts short distance and time samples into numbered kilometer splits, keeping the partial
 * kilometer between calls. add queues each finished kilometer with its lap seconds, poll drains
 * them in order, and json saves state that the constructor can restore.
 */
package ru.selmevo.healthconnectinspector

import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/** Splits distance samples into completed kilometers with their lap times, restorable from JSON. */
class GpsKilometerTracker(saved: JSONObject? = null) {
    private var stagePosition = saved?.optInt("stagePosition", -1) ?: -1
    var kilometers = maxOf(0, saved?.optInt("kilometers") ?: 0)
        private set
    private var meters = saved?.optDouble("meters", 0.0) ?: 0.0
    private var seconds = saved?.optDouble("seconds", 0.0) ?: 0.0
    private var lapTimeKnown = saved?.optBoolean("lapTimeKnown", true) ?: true
    private val pending = ArrayDeque<Pair<Int, Int>>().apply {
        saved?.optJSONArray("pending")?.let { array ->
            repeat(array.length()) { add(array.getJSONArray(it).let { row -> row.getInt(0) to row.getInt(1) }) }
        }
    }

    fun selectStage(position: Int, coveredMeters: Double = 0.0) {
        if (stagePosition == position) return
        stagePosition = position
        val distance = coveredMeters.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        kilometers = (distance / 1_000).toInt()
        meters = distance % 1_000
        seconds = 0.0
        // Starting partway through a kilometer leaves its time unknown. For example, 2350 covered
        // meters gives kilometers 2 and meters 350, and kilometer 3 is then queued with 0 seconds.
        lapTimeKnown = meters == 0.0
        pending.clear()
    }

    fun add(distance: Double, duration: Double) {
        // Samples that are longer than 6 s, over 100 m, negative or non-finite are ignored
        // entirely.
        if (!distance.isFinite() || !duration.isFinite() || distance < 0 || duration <= 0 || duration > 6 || distance > 100) return
        if (distance == 0.0) { seconds += duration; return }
        var remaining = distance
        while (remaining > 1e-6) {
            // A sample that crosses a kilometer boundary is split, with time shared in proportion.
            // At 990 m, a sample of 20 m in 4 s adds 10 m and 2 s, closes the kilometer, then
            // starts the next one with 10 m and 2 s.
            val part = minOf(remaining, 1_000 - meters)
            meters += part; seconds += duration * part / distance; remaining -= part
            if (meters >= 999.999999) {
                // A known lap time is at least 1, so that 0 keeps meaning unknown.
                pending += (++kilometers) to if (lapTimeKnown) seconds.roundToInt().coerceAtLeast(1) else 0
                meters = 0.0; seconds = 0.0; lapTimeKnown = true
            }
        }
    }

    fun poll(): Pair<Int, Int>? = pending.pollFirst()
    fun json(): JSONObject = JSONObject()
        .put("stagePosition", stagePosition).put("lapTimeKnown", lapTimeKnown).put("kilometers", kilometers)
        .put("meters", meters).put("seconds", seconds)
        .put("pending", JSONArray().also { pending.forEach { pair -> it.put(JSONArray().put(pair.first).put(pair.second)) } })
}
