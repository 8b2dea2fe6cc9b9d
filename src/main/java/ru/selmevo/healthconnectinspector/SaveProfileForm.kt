/*
 * Sends the edited profile fields to the server through activity.updateProfileRemote on the IO
 * dispatcher, then applies the returned user locally back on the caller's context. The local steps
 * are to store it in AuthSession, save the chosen language, reschedule the birthday notification,
 * close the dialog and refresh the signed-in UI. AuthSession and activity.profileDialog are the
 * state shared with the rest of the activity. Any exception along the way is shown in the form
 * instead, and the dialog stays open.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.BirthdayNotificationScheduler

internal suspend fun saveProfileForm(
    currentUser: SignedInUser,
    profileSection: String,
    activity: MainActivity,
    preferredLanguage: String,
    dialog: AlertDialog,
    formError: TextView,
    saveProfileButton: Button,
    cancelProfileButton: Button,
    required: Boolean,
    birthDate: String,
    sex: String,
    weight: Double?,
    height: Double?,
    healthNotesInput: EditText,
    weatherMode: String,
    weatherCityInput: EditText,
    weatherLatitude: Ref.ObjectRef<Double?>,
    weatherLongitude: Ref.ObjectRef<Double?>,
    nutritionGoal: String,
    dietType: String
) {
    try {
        val updatedUser = withContext(Dispatchers.IO) {
            activity.updateProfileRemote(
                profileSection = profileSection,
                birthDate = birthDate,
                currentUser = currentUser,
                sex = sex,
                weight = weight,
                height = height,
                healthNotesInput = healthNotesInput,
                preferredLanguage = preferredLanguage,
                weatherMode = weatherMode,
                weatherCityInput = weatherCityInput,
                weatherLatitude = weatherLatitude,
                weatherLongitude = weatherLongitude,
                nutritionGoal = nutritionGoal,
                dietType = dietType
            )
        }
        // If the session user changed while the request was running, for example after a sign-out,
        // the result is dropped without touching the session, dialog or UI.
        if (AuthSession.user?.id != currentUser.id) {
            return
        }
        // This must run before AuthSession.save below, because it compares the old session values
        // with the server's; after the save it would always be false.
        val nutritionChanged = AuthSession.user?.nutritionGoal != updatedUser.nutritionGoal ||
            AuthSession.user?.dietType != updatedUser.dietType
        // A missing token throws here, and the catch block turns that into a form error.
        val accessToken = requireNotNull(AuthSession.accessToken)
        AuthSession.save(accessToken, updatedUser)
        // This is read before AppLanguage.save, which would otherwise make the current code
        // already equal preferredLanguage. For example, current "en" and chosen "ru" gives true.
        val languageChanged = profileSection == "language" &&
            AppLanguage.currentCode(activity) != preferredLanguage
        if (profileSection == "language") {
            AppLanguage.save(activity, preferredLanguage)
        }
        // The flag is written before the possible recreate below.
        if (languageChanged) {
            activity.getSharedPreferences("fitme360_language", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("refresh_ai_after_language_change", true)
                .apply()
        }
        BirthdayNotificationScheduler.scheduleNext(activity)
        dialog.dismiss()
        activity.profileDialog = null
        activity.updateAuthenticatedUi()
        // The activity is restarted only when the language or nutrition settings actually changed,
        // so other edits just refresh the UI.
        if (languageChanged || nutritionChanged) {
            activity.recreate()
        }
    } catch (error: Exception) {
        formError.text = activity.friendlyErrorMessage(error)
        formError.visibility = View.VISIBLE
        // The buttons are turned back on so the user can retry. The dialog becomes cancelable only
        // when the profile is not required.
        saveProfileButton.isEnabled = true
        cancelProfileButton.isEnabled = true
        dialog.setCancelable(!required)
    }
}
