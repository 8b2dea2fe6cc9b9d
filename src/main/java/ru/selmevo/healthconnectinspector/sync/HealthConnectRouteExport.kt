package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object HealthConnectRouteExport {
    /** Null unless the session's route was handed over (no route, or consent still required). */
    fun points(record: ExerciseSessionRecord): JSONArray? =
        (record.exerciseRouteResult as? ExerciseRouteResult.Data)
            ?.let { points(it.exerciseRoute, record.startTime, record.endTime) }

    /**
     * Locations within the session, oldest first, as {time (epoch ms), lat, lon}; null when none
     * falls inside it.
     */
    fun points(route: ExerciseRoute, start: Instant, end: Instant): JSONArray? {
        val inside = route.route.filter { !it.time.isBefore(start) && !it.time.isAfter(end) }.sortedBy { it.time }
        if (inside.isEmpty()) return null
        return JSONArray().apply {
            inside.forEach { put(JSONObject().put("time", it.time.toEpochMilli()).put("lat", it.latitude).put("lon", it.longitude)) }
        }
    }
}
