/*
 * Carries a generated daily summary; the notification manager reads only its recommendation and
 * summary texts.
 */
package ru.selmevo.healthconnectinspector.sync

data class DailySummaryResponse(
    val overallLoad: Int,
    val physicalLoad: Int,
    val mentalLoad: Int,
    val recoveryScore: Int?,
    val summary: String,
    val recommendation: String,
    val flags: List<String>,
    val confidence: Double
)
