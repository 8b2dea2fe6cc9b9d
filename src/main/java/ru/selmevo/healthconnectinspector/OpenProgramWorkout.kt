package ru.selmevo.healthconnectinspector

import android.widget.LinearLayout
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

/**
 * A planned workout's page: its task and steps, its meals, programme cancellation for programme workouts,
 * the start of the guided player and the exercise checklist. [header] is the card's own when opened
 * from a card.
 */
internal fun MainActivity.openProgramWorkout(workout: PlannedWorkout, header: CompactWorkoutHeader = plannedWorkoutHeader(workout)) {
    val body = PlannedWorkoutDetailsView.create(
        this,
        workout,
        onNutrition = { showWorkoutMeals(workout) },
        onCancel = workout.programAssignmentId?.let {
            // The programme leaves the home as well as the calendar.
            { ProgramCancellationDialog.show(this, scope, workout) { onTrainingPlansChanged(); (findViewById<LinearLayout>(R.id.homeTrainingContainer).getChildAt(0) as? HomeTrainingSection)?.refresh(force = true) } }
        },
        onStart = { startGuidedWorkout(workout) },
    ).apply { layoutParams = LinearLayout.LayoutParams(-1, -2) }
    // The exercises can also be ticked off by hand; the checklist syncs them to the plan.
    AuthSession.user?.let { user ->
        body.addView(PlanExerciseChecklist(this, user.id, workout), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }
    WorkoutDetailsPage.show(this, workout.title, header, body)
}
