/*
 * Deletes a workout by its JSON id, closes all detail pages, resets lastHistoryFingerprint and
 * lastPlannedDay to null, then reloads state and the selected calendar day; other failures show a
 * message dialog.
 */
package ru.selmevo.healthconnectinspector

import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainActivity.removeWorkoutAndRefresh(user: SignedInUser, exercise: JSONObject) {
    try {
        WorkoutCompletionFlow.remove(this, user.id, exercise.optLong("id"))
        WorkoutDetailsPage.dismissAll(this)
        lastHistoryFingerprint = null
        lastPlannedDay = null
        loadCurrentState()
        refreshSelectedCalendarDay()
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of showing an error
        // dialog.
        if (e is CancellationException) throw e
        FitMeDialogBuilder(this)
            .setMessage(friendlyErrorMessage(e))
            .setPositiveButton("OK", null)
            .show()
    }
}
