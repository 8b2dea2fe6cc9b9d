package ru.selmevo.healthconnectinspector

object AppConfig {
    // Every backend call goes to this base; the fitme.api.base.url system property overrides it for a run.
    val API_BASE_URL: String get() = System.getProperty("fitme.api.base.url") ?: "https://backend.example"

    // Access token of the current session, or an empty string when signed out.
    val API_TOKEN: String get() = AuthSession.accessToken ?: ""

    // Google OAuth client IDs.
    const val GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    const val GOOGLE_ANDROID_CLIENT_ID = "YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com"

    /**
     * These are whole hours and days held as Long values, with no unit type attached.
     */
    const val SYNC_OVERLAP_HOURS = 2L
    const val INITIAL_SYNC_DAYS = 7L
}
