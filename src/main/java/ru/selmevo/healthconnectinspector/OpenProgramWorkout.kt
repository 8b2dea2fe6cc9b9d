package ru.selmevo.healthconnectinspector

import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

/**
 * A planned workout's page: its task and steps, programme cancellation for programme workouts,
 * and the start of the guided player.
 */
internal fun MainActivity.openProgramWorkout(workout: PlannedWorkout) {
    val user = AuthSession.user?.id ?: return
    val body = PlannedWorkoutDetailsView.create(
        this,
        workout,
        onCancel = workout.programAssignmentId?.let {
            { ProgramCancellationDialog.show(this, scope, workout) { onTrainingPlansChanged() } }
        },
        onStart = {
            GuidedWorkoutService.obtain(this, workout, user)
            GuidedWorkoutService.start(this)
        },
    )
    WorkoutDetailsPage.show(this, workout.title, plannedWorkoutHeader(workout), body)
}
