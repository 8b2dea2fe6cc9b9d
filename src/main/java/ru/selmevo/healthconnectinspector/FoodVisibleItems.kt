package ru.selmevo.healthconnectinspector

import org.json.JSONObject

object FoodVisibleItems {
    /**
     * Throws if "items" is absent. Items with a null kcal always stay visible.
     */
    fun from(entry: JSONObject): List<JSONObject> {
        val items = (0 until entry.getJSONArray("items").length())
            .map { entry.getJSONArray("items").getJSONObject(it) }
        val manual = entry.optString("source") == "manual"
        // Zero-calorie items are hidden unless the entry was added manually.
        return items.filterNot { !manual && !it.isNull("kcal") && it.optDouble("kcal") == 0.0 }
    }
}
