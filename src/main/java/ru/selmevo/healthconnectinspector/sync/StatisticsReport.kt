/*
 * Bundles monthly rows, a total row and a raw heart-rate profile.
 */
package ru.selmevo.healthconnectinspector.sync

import org.json.JSONObject

data class StatisticsReport(
    val months: List<MonthlyStatistic>,
    val total: MonthlyStatistic,
    val heartRateProfile: JSONObject?
)
