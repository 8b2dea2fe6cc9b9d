/*
 * Fetches one calendar day's plan from the server and caches it for the same account. It redraws
 * only if that date is still selected and calendarDayRequest still equals this generation, meaning
 * no newer request has started.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import java.util.concurrent.CancellationException
import ru.selmevo.healthconnectinspector.sync.OfflineTrainingCache
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient

internal suspend fun MainActivity.refreshCalendarDay(date: LocalDate, account: Long, generation: Long) {
    runCatching { TrainingPlanApiClient().day(date.toString()) }.onSuccess { fresh ->
        if (AuthSession.user?.id == account) {
            OfflineTrainingCache.saveDay(this, fresh)
            if (selectedCalendarDate == date && generation == calendarDayRequest) renderPlannedWorkouts(fresh)
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
    }
}
