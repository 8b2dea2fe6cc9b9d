/*
 * Builds a complete profile update from the current user and sends it through GoogleAuthApiClient.
 * Only the field selected by kind is replaced with value, and every other field keeps its current
 * value.
 */
package ru.selmevo.healthconnectinspector

import kotlin.jvm.internal.Ref
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient

/**
 * A null birth date, sex, weight or height throws before any request is made. The kind
 * "weatherCity" also forces the weather mode to "city". Coordinates always come from the refs,
 * whatever the kind. A null stored language falls back to the app's current language code.
 */
internal suspend fun updateProfileFromOverview(
    current: SignedInUser,
    kind: String,
    value: String,
    activity: MainActivity,
    latitude: Ref.ObjectRef<Double?>,
    longitude: Ref.ObjectRef<Double?>
): SignedInUser = GoogleAuthApiClient().updateProfile(
    birthDate = requireNotNull(current.birthDate),
    sex = requireNotNull(current.sex),
    weightKg = requireNotNull(current.weightKg),
    heightCm = requireNotNull(current.heightCm),
    healthNotes = current.healthNotes,
    preferredLanguage = if (kind == "language") value else current.preferredLanguage
        ?: AppLanguage.currentCode(activity),
    weatherMode = if (kind == "weatherMode") value else if (kind == "weatherCity") "city" else current.weatherMode,
    weatherCity = if (kind == "weatherCity") value else current.weatherCity,
    weatherLatitude = latitude.element,
    weatherLongitude = longitude.element,
    nutritionGoal = if (kind == "nutrition") value else current.nutritionGoal,
    dietType = if (kind == "diet") value else current.dietType
)
