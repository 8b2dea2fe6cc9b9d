/*
 * Fetches the statistics report for a date range on the IO dispatcher, grouped by year when
 * groupByYear is set and by month otherwise.
 */
package ru.selmevo.healthconnectinspector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.StatisticsApiClient
import ru.selmevo.healthconnectinspector.sync.StatisticsReport

internal suspend fun fetchMonthly(sport: String?, from: String, to: String, groupByYear: Boolean): StatisticsReport = withContext(Dispatchers.IO) {
    StatisticsApiClient().monthly(sport = sport, from = from, to = to, groupBy = if (groupByYear) "year" else "month")
}
