/*
 * Starts parallel refresh jobs for the selected calendar day. One job asks the activity to reload
 * the day. For today or earlier, another job fetches that day's history, caches it and redraws the
 * table only while the same user and request are still current.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient
import ru.selmevo.healthconnectinspector.sync.OfflineTrainingCache

fun CoroutineScope.refreshSelectedCalendarDayJobs(
    date: LocalDate,
    account: Long,
    activity: MainActivity,
    generation: Long,
) {
    launch { activity.refreshCalendarDay(date, account, generation) }
    // Dates after today skip the history fetch, so only the first job runs.
    if (date.isAfter(LocalDate.now())) return
    launch {
        // Cancellation is rethrown so the coroutine stops, and any other failure is silently
        // ignored.
        runCatching { HistoryApiClient().day(date.toString()) }.onSuccess { history ->
            if (AuthSession.user?.id != account) return@onSuccess
            OfflineTrainingCache.saveHistoryDay(activity, history)
            // The generation check discards a response that a newer day request has superseded.
            if (activity.selectedCalendarDate == date && generation == activity.calendarDayRequest) {
                activity.renderHistoryDayTable(history, true)
            }
        }.onFailure { if (it is CancellationException) throw it }
    }
}
