/*
 * Sends the whole profile to the server when one section is saved. Fields of the section named by
 * profileSection come from the arguments and input fields, and all other fields come from
 * currentUser. The server's returned SignedInUser is passed back to the caller.
 */
package ru.selmevo.healthconnectinspector

import android.widget.EditText
import kotlin.jvm.internal.Ref
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient

// Sends the edited section's values and keeps the current user's values for the other sections
internal suspend fun MainActivity.updateProfileRemote(
        profileSection: String?,
        birthDate: String,
        currentUser: SignedInUser,
        sex: String,
        weight: Double?,
        height: Double?,
        healthNotesInput: EditText,
        preferredLanguage: String,
        weatherMode: String,
        weatherCityInput: EditText,
        weatherLatitude: Ref.ObjectRef<Double?>,
        weatherLongitude: Ref.ObjectRef<Double?>,
        nutritionGoal: String,
        dietType: String
): SignedInUser {
        val client = GoogleAuthApiClient()

        // For example, saving "diet" sends the new dietType with currentUser.nutritionGoal. Saving
        // "personal" with a null weight or height throws at !!. Saving any other section throws at
        // requireNotNull when the user lacks birth date, sex, weight or height. Latitude and
        // longitude are null unless "weather" is saved. A missing language falls back to
        // AppLanguage.currentCode.
        return client.updateProfile(
                if (profileSection == "personal") birthDate else requireNotNull(currentUser.birthDate),
                if (profileSection == "personal") sex else requireNotNull(currentUser.sex),
                if (profileSection == "personal") weight!! else requireNotNull(currentUser.weightKg),
                if (profileSection == "personal") height!! else requireNotNull(currentUser.heightCm),
                if (profileSection == "personal") healthNotesInput.text.toString().trim() else currentUser.healthNotes,
                if (profileSection == "language") preferredLanguage else currentUser.preferredLanguage ?: AppLanguage.currentCode(this),
        if (profileSection == "weather") weatherMode else currentUser.weatherMode,
        if (profileSection == "weather") weatherCityInput.text.toString().trim() else currentUser.weatherCity,
        if (profileSection == "weather") weatherLatitude.element else null,
        if (profileSection == "weather") weatherLongitude.element else null,
        if (profileSection == "nutrition") nutritionGoal else currentUser.nutritionGoal,
                if (profileSection == "diet") dietType else currentUser.dietType
        )
}
