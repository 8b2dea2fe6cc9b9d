/*
 * Pairs generated JSON text with the number of days it holds.
 */
package ru.selmevo.healthconnectinspector.sync

data class DailyAggregateBuildResult(
    val json: String,
    val dayCount: Int
)
