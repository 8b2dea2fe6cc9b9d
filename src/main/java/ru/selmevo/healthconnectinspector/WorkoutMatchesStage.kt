/*
 * Runs workoutMatchesBlock as the optional home-state stage "workout_matches", passing started
 * along.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate

internal suspend fun workoutMatchesStage(user: Long, activity: MainActivity, date: LocalDate, started: Long) =
    HomeStateStages.loadOptionalStage(activity, started, "workout_matches") { workoutMatchesBlock(user, activity, date) }
