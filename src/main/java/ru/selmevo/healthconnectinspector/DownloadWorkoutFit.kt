/*
 * Downloads the FIT file for a planned workout and hands its filename to the save launcher,
 * keeping the bytes on the activity; the button stays disabled with progress shown meanwhile.
 */
package ru.selmevo.healthconnectinspector

import android.view.View
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient

internal suspend fun MainActivity.downloadWorkoutFit(button: View, workout: PlannedWorkout) {
    button.isEnabled = false
    button.setViewProgress(true)
    try {
        statusView.text = UiLocalizer.ui("Формирую FIT-тренировку…")
        val file = TrainingPlanApiClient().downloadFit(workout.id)
        pendingFitBytes = file.bytes
        fitSaveLauncher.launch(file.filename)
    } catch (error: Exception) {
        statusView.text = error.friendlyErrorMessage()
    } finally {
        button.setViewProgress(false)
        button.isEnabled = true
    }
}
