package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.EditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.R
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient

/**
 * Deletes the server account first, then this user's local preferences, then resets the signed-in
 * UI. On failure, the dialogs stay open, the error appears on the answer field and the apply
 * button is re-enabled.
 */
internal fun MainActivity.deleteAccountData(
        confirmation: AlertDialog,
        settingsDialog: AlertDialog,
        answer: EditText,
        applyButton: Button
) {
    scope.launch {
        try {
            // If the server call throws, the catch runs before any local data is touched.
            withContext(Dispatchers.IO) {
                GoogleAuthApiClient().deleteCurrentAccount()
            }
            val userId = AuthSession.user?.id
            if (userId != null) {
                withContext(Dispatchers.IO) { deleteLocalAccountPreferences(this@deleteAccountData, userId) }
                // Drop per-user entries (plain and draft) from the shared preference files
                listOf(
                    "workout_feedback",
                    "data_sync_status",
                    "weekly_reviews"
                ).forEach { name ->
                    val preferences = getSharedPreferences(name, Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    // The trailing colon limits matches to this user. For userId 42 it removes
                    // "42:notes" and "draft:42:notes" but keeps "420:notes".
                    preferences.all.keys
                        .filter { key -> key.startsWith("$userId:") || key.startsWith("draft:$userId:") }
                        .forEach(editor::remove)
                    editor.apply()
                }
                MealFeedbackStore.preferences(this@deleteAccountData)
                    .edit()
                    .remove("user:$userId:convenience")
                    .apply()
                getSharedPreferences("training_baseline", Context.MODE_PRIVATE)
                    .edit()
                    .remove(userId.toString())
                    .apply()
            }
            // The session is read again here, so this runs only if a user is still signed in.
            AuthSession.user?.id?.let { currentUserId ->
                MealFeedbackStore.forUser(this@deleteAccountData, currentUserId).clear()
            }
            clearLocalAccountData()
            authenticatedAppStarted = false
            confirmation.dismiss()
            settingsDialog.dismiss()
            profileDialog = null
            updateAuthenticatedUi()
            authStatus.visibility = android.view.View.VISIBLE
            authStatus.setTextColor(getColor(R.color.brand_text_secondary))
            authStatus.text = UiLocalizer.ui("Аккаунт и связанные данные удалены")
        } catch (e: Exception) {
            answer.error = friendlyErrorMessage(e)
            applyButton.isEnabled = true
        }
    }
}
