/*
 * Saves a custom workout name on the server, then copies it into the exercise JSON and refreshes
 * the title and status views. A failed call leaves the JSON unchanged and shows the error on the
 * input field.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.sync.WorkoutEditApiClient

internal suspend fun MainActivity.saveWorkoutName(
    exerciseId: Long,
    value: String,
    exercise: JSONObject,
    titleView: TextView,
    showTimeInTitle: Boolean,
    dialog: AlertDialog,
    input: EditText,
    saveButton: Button,
    scrollBeforeEditing: Int
) {
    try {
        // A blank name is sent as null, matching the local removal below.
        WorkoutEditApiClient().updateUserType(
            exerciseId,
            value.takeIf(String::isNotBlank)
        )
        if (value.isBlank()) {
            exercise.remove("user_type")
        } else {
            exercise.put("user_type", value)
        }
        val detectedTitle = workoutDisplayType(exercise)
        val startedAt = exercise.optString("local_started_at")
            .ifBlank { exercise.optString("started_at") }
        // HH:mm part of an ISO timestamp
        val time = if (startedAt.length >= 16) {
            startedAt.substring(11, 16)
        } else {
            ""
        }
        // Blank parts are dropped, so "07:30" and "Run" give "07:30 · Run", while a hidden time
        // gives just "Run".
        titleView.text = listOf(
            if (showTimeInTitle) time else "",
            value.ifBlank { detectedTitle }
        ).filter(String::isNotBlank).joinToString(" · ")
        statusView.text = if (value.isBlank()) {
            "Пользовательское название очищено"
        } else {
            "Название тренировки сохранено"
        }
        dialog.dismiss()
        rootScroll.postDelayed({
            rootScroll.scrollTo(0, scrollBeforeEditing)
        }, 350)
    } catch (error: Exception) {
        input.error = friendlyErrorMessage(error)
    } finally {
        // Runs on both success and failure, so the button becomes usable again.
        saveButton.isEnabled = true
    }
}
