/*
 * Holds today's context JSON and the latest summary, which may be null.
 */
package ru.selmevo.healthconnectinspector.sync

import org.json.JSONObject

data class CurrentStateData(
    val context: JSONObject,
    val latestSummary: DailySummaryResponse?
)
