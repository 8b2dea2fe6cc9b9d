/*
 * Fetches statistics options off the main thread and applies them only if the same user is still
 * signed in: it caches them, stamps the update time, shows the statistics tab, then either
 * restores the current tab or clears the statistics views and shows an empty-state notice. A
 * failed fetch resets the stamp to zero, and cancellation is rethrown.
 */
package ru.selmevo.healthconnectinspector

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.StatisticsOptions

internal suspend fun MainActivity.applyStatisticsOptions(
    expectedUserId: Long,
    fetchAction: () -> StatisticsOptions,
) {
    try {
        val options = withContext(Dispatchers.IO) { fetchAction() }
        // The user may have signed out or switched during the fetch, so stale options are dropped
        // before being cached or shown.
        if (AuthSession.user?.id != expectedUserId) return
        StatisticsOptionsCache.write(this, expectedUserId, options)
        statisticsOptionsUpdatedAt = SystemClock.elapsedRealtime()
        statisticsAvailable = options.available
        statisticsTabButton.visibility = View.VISIBLE
        renderStatisticsSports(options.sports)
        if (options.available) {
            statisticsEmptyNotice?.let { statisticsTableContainer.removeView(it) }
            statisticsEmptyNotice = null
            updateTabSelection(activeTab, false)
        } else {
            statisticsTableContainer.removeAllViews()
            statisticsChartContainer.removeAllViews()
            statisticsEmptyNotice = TextView(this).apply {
                text = UiLocalizer.text(this@applyStatisticsOptions, "Статистика появится после первой тренировки")
                textSize = 15f
                setPadding(dp(16), dp(24), dp(16), dp(24))
                AppTypography.applyTypeface(this, 400)
            }.also(statisticsTableContainer::addView)
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the generic handler below.
        throw e
    } catch (e: Exception) {
        // Allow the options to be fetched again.
        statisticsOptionsUpdatedAt = 0L
    }
}
