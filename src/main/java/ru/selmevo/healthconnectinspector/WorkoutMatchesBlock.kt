/*
 * Reads the user's pending workout completions, then shows matches only for the current day, with
 * a callback that reloads state and the calendar day.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate

internal suspend fun workoutMatchesBlock(user: Long, activity: MainActivity, date: LocalDate) {
    val pending = WorkoutCompletionFlow.pending(user)
    if (HomeStateStages.isCurrentDay(user, date)) {
        WorkoutCompletionFlow.showMatches(activity, user, pending) { activity.loadCurrentState(); activity.refreshSelectedCalendarDay() }
    }
}
