/*
 * Fetches completed-workout days and planned days for first..last concurrently and returns them as
 * a pair. If either fetch fails, coroutineScope cancels the other and rethrows the failure.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ru.selmevo.healthconnectinspector.sync.PlannedCalendarDay
import ru.selmevo.healthconnectinspector.sync.WorkoutCalendarDay

internal suspend fun loadCalendarData(
    first: LocalDate,
    last: LocalDate,
): Pair<List<WorkoutCalendarDay>, List<PlannedCalendarDay>> = coroutineScope {
    val completed = async { fetchWorkoutCalendarDays(first, last) }
    val planned = async { fetchPlannedCalendarDays(first, last) }
    completed.await() to planned.await()
}
