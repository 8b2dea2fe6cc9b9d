/*
 * Classifies a route's origin in order of precedence. A phone GPS source or phone key comes first,
 * then a brand found in the provider, package or key, then a fallback label, and finally Health
 * Connect or unknown, depending on the source.
 */
package ru.selmevo.healthconnectinspector

import java.util.Locale

internal object WorkoutRouteOrigin {
    enum class Kind { PHONE, NAMED, HEALTH_CONNECT, UNKNOWN }
    data class Origin(val kind: Kind, val name: String? = null)

    fun resolve(
        source: String,
        key: String = "",
        label: String = "",
        provider: String = "",
        packageName: String = "",
    ): Origin {
        if (source == "phone_gps" || key == "phone") return Origin(Kind.PHONE)
        /**
         * Lowercasing with the root locale keeps the matching independent of the device locale.
         * Branches are tried in order, so text containing both garmin and strava yields Garmin.
         */
        val haystack = "$provider $packageName $key".lowercase(Locale.ROOT)
        val name = when {
            "garmin" in haystack -> "Garmin"
            "com.mi.health" in haystack || key == "mi_fitness" -> "Mi Fitness"
            "strava" in haystack -> "Strava"
            "polar" in haystack -> "Polar"
            "suunto" in haystack -> "Suunto"
            "coros" in haystack -> "COROS"
            "wahoo" in haystack -> "Wahoo"
            "fitbit" in haystack -> "Fitbit"
            "huawei" in haystack -> "Huawei Health"
            "amazfit" in haystack || "huami" in haystack -> "Amazfit"
            "zepp" in haystack -> "Zepp"
            // The label is used only when the key is non-blank and not workout_file, and only if
            // the label contains no dot.
            key != "workout_file" && label.isNotBlank() && '.' !in label && key.isNotBlank() -> label
            else -> null
        }
        if (name != null) return Origin(Kind.NAMED, name)
        return if (source == "health_connect") Origin(Kind.HEALTH_CONNECT) else Origin(Kind.UNKNOWN)
    }
}
