/*
 * Fills a history day's expanded area with that day's detail from the server, or with the error's
 * message in red when loading fails.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient
import ru.selmevo.healthconnectinspector.sync.HistoryDayItem

// Moved out of MainActivity.kt, where nothing called it: no day row expands in this version.
internal suspend fun MainActivity.loadExpandedDay(day: HistoryDayItem, expandedContainer: LinearLayout) {
    try {
        val detail = HistoryApiClient().day(day.date)
        // Cleared only once the request has returned, so the container keeps what it showed until
        // the day loads.
        expandedContainer.removeAllViews()
        addExpandedDaySummary(expandedContainer, detail)
    } catch (error: Exception) {
        expandedContainer.removeAllViews()
        expandedContainer.addView(TextView(this).apply {
            text = UserErrors.message(error)
            setTextColor(Color.parseColor("#B42318"))
            setPadding(dp(10), dp(10), dp(10), dp(10))
        })
    }
}
