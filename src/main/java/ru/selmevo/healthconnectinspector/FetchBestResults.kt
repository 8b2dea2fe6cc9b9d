/*
 * Fetches the best-results report for an optional sport and a date range through a new
 * StatisticsApiClient, run on the IO dispatcher.
 */
package ru.selmevo.healthconnectinspector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.BestResultsReport
import ru.selmevo.healthconnectinspector.sync.StatisticsApiClient

internal suspend fun fetchBestResults(sport: String?, from: String, to: String): BestResultsReport = withContext(Dispatchers.IO) {
    StatisticsApiClient().bestResults(sport = sport, from = from, to = to)
}
