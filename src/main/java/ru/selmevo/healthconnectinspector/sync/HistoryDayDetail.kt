package ru.selmevo.healthconnectinspector.sync

import org.json.JSONObject

/**
 * One day of history as the server sends it: context holds the day's exercises and metrics, summary
 * the day's AI summary when there is one.
 */
data class HistoryDayDetail(
    val date: String,
    val context: JSONObject,
    val summary: JSONObject?,
)
