/*
 * Copies only the intake, energy and target fields that are present into new JSON, and returns
 * whether the shared cache accepted it under the ticket.
 */
package ru.selmevo.healthconnectinspector

import org.json.JSONObject

internal object NutritionDaySnapshots {
    val cache = NutritionSnapshotCache()

    fun publish(ticket: NutritionSnapshotTicket, data: JSONObject): Boolean {
        val compact = JSONObject()
        listOf("intakeKcal", "energy", "nutritionTarget").forEach { if (data.has(it)) compact.put(it, data.get(it)) }
        return cache.publish(ticket, compact.toString())
    }
}
