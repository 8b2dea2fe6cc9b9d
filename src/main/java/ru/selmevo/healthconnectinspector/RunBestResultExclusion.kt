/*
 * Asks the statistics service, off the main thread, to exclude one best result. It then refreshes
 * statistics or reports the error, and clears the in-flight state in finally.
 */
package ru.selmevo.healthconnectinspector

import java.util.concurrent.CancellationException
import kotlin.math.round

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.selmevo.healthconnectinspector.sync.StatisticsApiClient

internal suspend fun MainActivity.runBestResultExclusion(account: Long, exclusionVersion: Long, exerciseId: Long, distance: Double) {
    try {
        // The distance is scaled by 1000 and rounded, so 5.2346 is sent as 5235.
        withContext(Dispatchers.IO) { StatisticsApiClient().excludeBestResult(exerciseId, round(distance * 1000).toInt()) }
        // Reloads only if the same account is still signed in and best-results mode is on.
        if (AuthSession.user?.id == account && statisticsBestResultsMode) loadStatistics()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of showing an error dialog.
        throw e
    } catch (e: Exception) {
        if (AuthSession.user?.id == account) FitMeDialogBuilder(this).setTitle(UiLocalizer.ui("Не удалось исключить результат")).setMessage(friendlyErrorMessage(e)).setPositiveButton(UiLocalizer.ui("Закрыть"), null).show()
    } finally {
        bestResultExclusionInFlight = false
        // Progress is cleared only when no newer statistics request has started since.
        if (statisticsRequestVersion == exclusionVersion) setButtonProgress(listOf(R.id.statisticsBuildButton), false)
    }
}
