/*
 * Deletes the signed-in account once the user retypes its e-mail. confirmAccountDeletion builds
 * the confirmation dialog and checks the typed address. Only a match disables the Delete button
 * and passes both dialogs, the field and the button to deleteAccountData. That function calls the
 * server, wipes this user's local preferences and resets the authenticated UI. Any exception is
 * shown on the e-mail field and re-enables the button, and both dialogs stay open for a retry.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.R
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient

internal fun MainActivity.deleteAccountData(
        confirmation: AlertDialog,
        settingsDialog: AlertDialog,
        answer: EditText,
        applyButton: Button
) {
    // Only the server call and the food-diary cleanup are moved to Dispatchers.IO; the preference
    // edits, dismissals and view updates run on the dispatcher that scope uses.
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // The remote deletion runs first, so if it throws, nothing local has been removed
                // yet and the catch block leaves everything as it was.
                GoogleAuthApiClient().deleteAccount()
            }
            // Per-user cleanup is keyed by the id still held in AuthSession; with no user set it
            // is skipped, but clearLocalAccountData below still runs.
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
                    // For user 42, keys such as "42:…" and "draft:42:…" are removed, while "420:…"
                    // is kept because the prefix includes the colon.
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
            // The id is read from AuthSession again here; this must happen before
            // clearLocalAccountData and the UI reset that follow.
            AuthSession.user?.id?.let { currentUserId ->
                MealFeedbackStore.forUser(this@deleteAccountData, currentUserId).clear()
            }
            clearLocalAccountData()
            // The flag is reset and the dialogs are dismissed before updateAuthenticatedUi
            // redraws, so the redraw no longer sees the open profile dialog.
            authenticatedAppStarted = false
            confirmation.dismiss()
            settingsDialog.dismiss()
            profileDialog = null
            updateAuthenticatedUi()
            authStatus.visibility = android.view.View.VISIBLE
            authStatus.setTextColor(getColor(R.color.brand_text_secondary))
            authStatus.text = UiLocalizer.ui("Аккаунт и связанные данные удалены")
        } catch (e: Exception) {
            // Failures stay inside the confirmation dialog. Re-enabling the button undoes the
            // disable done before the launch, so the user can try again.
            answer.error = friendlyErrorMessage(e)
            applyButton.isEnabled = true
        }
    }
}

/**
 * The delete row's confirmation: the account's e-mail must be typed before anything is deleted.
 * The settings dialog stays open beneath it until the deletion succeeds.
 */
internal fun MainActivity.confirmAccountDeletion(settingsDialog: AlertDialog) {
    // Without an e-mail on the signed-in user there is nothing to confirm against, so no dialog
    // opens.
    val email = AuthSession.user?.email ?: return
    val answer = EditText(this).apply {
        hint = email
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), 0)
        addView(TextView(this@confirmAccountDeletion).apply {
            text = UiLocalizer.ui("Профиль, тренировки и все данные аккаунта будут удалены без возможности восстановления. Чтобы подтвердить, введите e-mail аккаунта.")
        })
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field spans the dialog width.
        addView(answer, LinearLayout.LayoutParams(-1, -2))
    }
    val confirmation = FitMeDialogBuilder(this)
        .setTitle(UiLocalizer.ui("Удалить аккаунт и все данные"))
        .setView(root)
        .setNegativeButton(UiLocalizer.ui("Отмена"), null)
        .setPositiveButton(UiLocalizer.ui("Удалить"), null)
        .create()
    confirmation.show()
    // Set after show, so a wrong answer or a failure keeps the dialog open instead of dismissing it.
    val applyButton = confirmation.getButton(AlertDialog.BUTTON_POSITIVE)
    applyButton.setOnClickListener {
        if (!answer.text.toString().trim().equals(email, ignoreCase = true)) {
            answer.error = UiLocalizer.ui("Введите e-mail аккаунта")
            return@setOnClickListener
        }
        // Disabled before the coroutine starts, so repeated taps cannot launch a second deletion;
        // deleteAccountData re-enables it only on failure.
        applyButton.isEnabled = false
        deleteAccountData(confirmation, settingsDialog, answer, applyButton)
    }
}

/** This user's food diary on this device: drafts, cached days, photos and balance entries. */
internal fun deleteLocalAccountPreferences(context: Context, userId: Long) {
    // deleteAccountData calls this inside withContext(Dispatchers.IO).
    FoodDiaryStore.deleteAccountData(context, userId)
}
