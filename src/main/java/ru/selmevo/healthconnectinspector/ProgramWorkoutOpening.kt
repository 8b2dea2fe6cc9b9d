package ru.selmevo.healthconnectinspector

import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

/**
 * Opens a programme's next workout. The planned-workout details page and the guided-workout start
 * are not in the build yet, so this shows the session's details in a plain dialog.
 */
internal fun MainActivity.openProgramWorkout(workout: PlannedWorkout) {
    val details = listOf(workout.target, workout.instructions).filter { it.isNotBlank() }.joinToString("\n\n")
    FitMeDialogBuilder(this).setTitle(workout.title).setMessage(details).show()
}
