package ru.selmevo.healthconnectinspector

/**
 * What a tapped notification asks for: the evening check-in opens the manual event dialog, a
 * workout-goal notice its workout's page.
 */
internal fun MainActivity.openFromNotification() {
    // Only over the signed-in app; the extras are taken so a later return doesn't open them again.
    if (!authenticatedAppStarted) return
    if (intent.getBooleanExtra("open_daily_checkin", false)) {
        intent.removeExtra("open_daily_checkin")
        openManualEvent()
    }
    val goalWorkout = intent.getLongExtra("goal_exercise_id", 0L)
    val account = AuthSession.user?.id
    // A notice meant for another account that was signed in then opens nothing.
    if (goalWorkout > 0 && account != null && intent.getStringExtra("goal_user_id") == account.toString() &&
        openCompletedWorkoutPage(intent.getStringExtra("goal_exercise_date").orEmpty(), account, goalWorkout)) {
        intent.removeExtra("goal_exercise_id")
    }
}
