/*
 * Loads the workout calendar days for a date range from the history API, sending both dates as ISO
 * strings.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient
import ru.selmevo.healthconnectinspector.sync.WorkoutCalendarDay

suspend fun fetchWorkoutCalendarDays(first: LocalDate, last: LocalDate): List<WorkoutCalendarDay> =
    HistoryApiClient().workoutDates(first.toString(), last.toString())
