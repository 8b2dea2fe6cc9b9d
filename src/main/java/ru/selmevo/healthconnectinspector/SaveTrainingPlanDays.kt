/*
 * Fetches the full plan for each planned day that has workouts and stores it in the offline cache,
 * one request after another.
 */
package ru.selmevo.healthconnectinspector

import ru.selmevo.healthconnectinspector.sync.OfflineTrainingCache
import ru.selmevo.healthconnectinspector.sync.PlannedCalendarDay
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient

suspend fun saveTrainingPlanDays(
    plannedCalendarDays: List<PlannedCalendarDay>,
    activity: MainActivity,
) {
    // Caches every planned day with workouts; failed requests are skipped.
    for (day in plannedCalendarDays.filter { it.workoutCount > 0 }) {
        // Each day is saved as soon as its own response arrives, so earlier days stay cached even
        // if later requests fail.
        runCatching { TrainingPlanApiClient().day(day.date) }.onSuccess { planDay ->
            OfflineTrainingCache.saveDay(activity, planDay)
        }
    }
}
