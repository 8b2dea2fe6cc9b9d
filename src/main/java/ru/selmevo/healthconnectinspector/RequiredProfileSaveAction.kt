/*
 * Sends the required profile form to the server. If the same user is still signed in, it stores
 * the returned user, schedules the next birthday notification and closes the dialog. Weather
 * coordinates are sent as null, while the weather, nutrition and diet settings are copied from
 * currentUser. On failure the dialog stays open, shows the error in message and recomputes the
 * save button's state.
 */
package ru.selmevo.healthconnectinspector

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.BirthdayNotificationScheduler
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient

internal class RequiredProfileSaveAction(
    private val currentUser: SignedInUser, private val activity: MainActivity, private val dialog: Dialog,
    private val message: TextView, private val birthDate: String, private val selectedSex: Ref.ObjectRef<String>,
    private val weight: Double, private val height: Double, private val healthNotesInput: EditText,
    private val selectedBirthDate: Ref.ObjectRef<LocalDate?>, private val weightInput: EditText,
    private val heightInput: EditText, private val saveButton: Button
) {
    suspend fun execute() {
        try {
            val updated = withContext(Dispatchers.IO) {
                // The user's stored preferred language is kept; the app's current code is used
                // only when it is null.
                val language = currentUser.preferredLanguage ?: AppLanguage.currentCode(activity)
                GoogleAuthApiClient().updateProfile(birthDate, selectedSex.element, weight, height, healthNotesInput.text.toString().trim(), language, currentUser.weatherMode, currentUser.weatherCity, null, null, currentUser.nutritionGoal, currentUser.dietType)
            }
            // If the session changed while the request ran, nothing is stored and the dialog is
            // left open.
            if (AuthSession.user?.id == currentUser.id) {
                AuthSession.save(requireNotNull(AuthSession.accessToken), updated)
                BirthdayNotificationScheduler.scheduleNext(activity)
                dialog.dismiss()
                activity.requiredProfileDialog = null
                activity.updateAuthenticatedUi()
            }
        } catch (error: Exception) {
            message.text = activity.friendlyErrorMessage(error)
            // Validation runs again so the save button state is set anew from the current inputs
            // after the error.
            MainActivity.updateRequiredProfileValidity(selectedBirthDate, selectedSex, weightInput, heightInput, saveButton, message)
        }
    }
}
