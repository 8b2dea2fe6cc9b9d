/*
 * Sends a manual food entry on the IO dispatcher. If the session user still matches the account,
 * it closes the dialog, switches the shown day and begins the upload for the request. On failure
 * it shows the error and enables the inputs and buttons again, letting the dialog be cancelled.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun FoodDiaryActivity.manualFoodSubmit(
    dialog: AlertDialog,
    day: LocalDate,
    requestId: String,
    status: TextView,
    name: EditText,
    grams: EditText,
    form: ManualFoodForm,
    body: JSONObject,
    draft: FoodDraft
) {
    try {
        withContext(Dispatchers.IO) { sendManualFood(requestId, body, draft) }
        val user = AuthSession.user
        // A missing or different session user leaves the dialog open and starts no upload.
        if (user != null && user.id == account) {
            dialog.dismiss()
            date = day
            beginUpload(requestId)
        }
    } catch (failure: Exception) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of being shown as
        // an error.
        if (failure is CancellationException) throw failure
        status.text = UserErrors.message(failure, "ui.FoodDiaryActivity")
        name.isEnabled = true
        grams.isEnabled = true
        form.submit.isEnabled = true
        form.cancel.isEnabled = true
        dialog.setCancelable(true)
        form.close.isEnabled = true
    }
}
