/*
 * Loads one calendar day by fetching the training plan in the background while the history is
 * fetched and drawn. Each successful response is cached, and cached data stands in for failed
 * requests. A token compared with calendarDayRequest stops a superseded tap from drawing.
 */
package ru.selmevo.healthconnectinspector

import android.view.View
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient
import ru.selmevo.healthconnectinspector.sync.HistoryDayDetail
import ru.selmevo.healthconnectinspector.sync.OfflineTrainingCache
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient
import ru.selmevo.healthconnectinspector.sync.TrainingPlanDay

internal suspend fun MainActivity.loadCalendarCell(
    date: LocalDate,
    dayRequest: Long,
    cachedHistory: HistoryDayDetail?,
    clickedCell: View?,
) = coroutineScope {
    startResultPulse()
    try {
        val planned = async {
            // runCatching would also catch coroutine cancellation, so it is rethrown to let the
            // scope cancel this child.
            runCatching { TrainingPlanApiClient().day(date.toString()) }
                .onFailure { error -> if (error is CancellationException) throw error }
        }
        var usedOfflineData = false
        var historyOffline = false
        // Days after today have no history yet, so the table is cleared without a request.
        if (date.isAfter(LocalDate.now())) {
            historyTableContainer.removeAllViews()
        } else try {
            val history = HistoryApiClient().day(date.toString())
            OfflineTrainingCache.saveHistoryDay(this@loadCalendarCell, history)
            // The history is cached even when stale, but drawn only if no newer day was tapped in
            // the meantime.
            if (dayRequest == calendarDayRequest) {
                renderHistoryDayTable(history)
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // A failure is tolerated only when the caller passed cached history; otherwise it
            // reaches the outer handler and the day shows an error.
            historyOffline = cachedHistory != null
            if (cachedHistory == null) throw error
        }
        // Falls back to the cached plan day when the plan request fails.
        val day: TrainingPlanDay = try {
            planned.await().getOrThrow().also { loaded ->
                OfflineTrainingCache.saveDay(this@loadCalendarCell, loaded)
            }
        } catch (plannedError: Exception) {
            if (plannedError is CancellationException) throw plannedError
            usedOfflineData = true
            OfflineTrainingCache.loadDay(this@loadCalendarCell, date.toString()) ?: throw plannedError
        }
        // Rechecked after both requests finish, since another day may have been selected
        // meanwhile; returning still runs the finally block.
        if (dayRequest != calendarDayRequest) return@coroutineScope
        renderPlannedWorkouts(day)
        statusView.text = if (usedOfflineData || historyOffline) {
            "Офлайн · показаны сохранённые данные дня"
        } else {
            "День загружен"
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        statusView.text = UiLocalizer.ui("Не удалось открыть день")
        resultView.text = friendlyErrorMessage(error)
    } finally {
        stopResultPulse()
        setViewProgress(clickedCell!!, false)
    }
}
