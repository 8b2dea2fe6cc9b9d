/*
 * Loads either best results or monthly or yearly statistics for a date range, then renders them
 * into MainActivity or shows an error text. Each outcome is applied only while requestVersion
 * still matches the activity's counter and the signed-in user id still equals account.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Color
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

internal suspend fun loadStatisticsRequest(
    from: LocalDate,
    to: LocalDate,
    bestResultsMode: Boolean,
    requestVersion: Long,
    activity: MainActivity,
    account: Long?,
    groupByYear: Boolean,
    sport: String?,
) {
    try {
        // Both bounds are sent as ISO local-date text (yyyy-MM-dd).
        val fromText = from.format(DateTimeFormatter.ISO_LOCAL_DATE)
        val toText = to.format(DateTimeFormatter.ISO_LOCAL_DATE)
        if (bestResultsMode) {
            val data = fetchBestResults(sport, fromText, toText)
            // Ignore results of a superseded request or of another signed-in account
            if (requestVersion != activity.statisticsRequestVersion || AuthSession.user?.id != account) return
            activity.renderBestResults(data.results, from, to)
        } else {
            val data = fetchMonthly(sport, fromText, toText, groupByYear)
            if (requestVersion != activity.statisticsRequestVersion || AuthSession.user?.id != account) return
            activity.renderStatistics(data.months, data.total, groupByYear, data.heartRateProfile, from, to)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failure clears both containers and shows the message only for the current request and
        // account.
        if (requestVersion == activity.statisticsRequestVersion && AuthSession.user?.id == account) {
            activity.statisticsTableContainer.removeAllViews()
            activity.statisticsChartContainer.removeAllViews()
            activity.statisticsTableContainer.addView(TextView(activity).apply {
                text = UserErrors.message(error, "statistics.load")
                setTextColor(Color.parseColor("#B3261E"))
                setPadding(activity.dp(8), activity.dp(12), activity.dp(8), activity.dp(12))
            })
        }
    } finally {
        // Only the current request clears the button progress, even after an account switch, so a
        // stale request never ends a newer one's progress.
        if (requestVersion == activity.statisticsRequestVersion) activity.setButtonProgress(listOf(R.id.statisticsBuildButton), false)
    }
}
