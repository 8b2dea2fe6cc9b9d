/*
 * Loads the planned calendar days for a date range from the training plan API.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import ru.selmevo.healthconnectinspector.sync.PlannedCalendarDay
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient

/**
 * Both bounds go to a new client as ISO strings from LocalDate.toString, for example 2024-03-01.
 */
suspend fun fetchPlannedCalendarDays(
    first: LocalDate,
    last: LocalDate,
): List<PlannedCalendarDay> =
    TrainingPlanApiClient().plannedDates(first.toString(), last.toString())
