/*
 * Holds one polygon region with its percent, count and name. It serializes to JSON with each point
 * written as an [x, y] number pair.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.PointF
import org.json.JSONArray
import org.json.JSONObject

data class FoodRegion(
    val points: List<PointF>,
    var percent: Int = 100,
    var count: Int = 1,
    var name: String = ""
) {
    fun json() = JSONObject()
        .put("percent", percent)
        .put("count", count)
        .put("name", name)
        .put("points", JSONArray().apply {
            points.forEach { put(JSONArray().put(it.x.toDouble()).put(it.y.toDouble())) }
        })
}
