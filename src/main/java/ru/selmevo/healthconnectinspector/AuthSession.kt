/*
 * Keeps the signed-in user and access token in memory and persists them to encrypted
 * SharedPreferences, one key per SignedInUser field. initialize must run first: it sets the
 * lateinit preferences and reloads the stored session, and save and clear then write through to
 * that store. If the encrypted store or its master key cannot be opened, the stored session is
 * wiped and a fresh store is created, so the app starts signed out. Writes are synchronized on the
 * object, while the derived flags read the fields without locking.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore

object AuthSession {
    private const val AUTH_PREFERENCES_NAME = "fitme360_auth"

    /**
     * This is assigned only by initialize or recovery. Calling save or clear before initialize
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    var accessToken: String? = null
        private set

    var user: SignedInUser? = null
        private set

    @Synchronized
    fun initialize(context: Context) {
        try {
            preferences = createPreferences(context)
            restoreSession()
        } catch (error: GeneralSecurityException) {
            // Both a key failure and a read failure lead to the same recovery, which discards the
            // session rather than letting initialize fail.
            recoverEncryptedStorage(context)
        } catch (error: IOException) {
            recoverEncryptedStorage(context)
        }
    }

    private fun createPreferences(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            AUTH_PREFERENCES_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun restoreSession() {
        accessToken = preferences.getString("access_token", null)
        // A missing or non-positive id means no user even if a token was restored, so isSignedIn
        // stays false.
        val userId = preferences.getLong("user_id", 0L)
        user = if (userId <= 0L) {
            null
        } else SignedInUser(
            id = userId,
            email = preferences.getString("email", "").orEmpty(),
            displayName = preferences.getString("display_name", "").orEmpty(),
            role = preferences.getString("role", "user").orEmpty(),
            birthDate = preferences.getString("birth_date", null),
            sex = preferences.getString("sex", null),
            weightKg = if (preferences.contains("weight_kg")) preferences.getFloat("weight_kg", 0f).toDouble() else null,
            heightCm = if (preferences.contains("height_cm")) preferences.getFloat("height_cm", 0f).toDouble() else null,
            healthNotes = preferences.getString("health_notes", "").orEmpty(),
            preferredLanguage = preferences.getString("preferred_language", null),
            weatherMode = preferences.getString("weather_mode", "off").orEmpty(),
            weatherCity = preferences.getString("weather_city", "").orEmpty(),
            weatherConfigured = preferences.getBoolean("weather_configured", false),
            nutritionGoal = preferences.getString("nutrition_goal", "maintain").orEmpty(),
            dietType = preferences.getString("diet_type", "omnivore").orEmpty(),
            reviewAccount = preferences.getBoolean("review_account", false)
        )
    }

    private fun recoverEncryptedStorage(context: Context) {
        accessToken = null
        user = null
        // The file and the master key are deleted together so that the new store does not try to
        // decrypt with a key that no longer matches.
        context.deleteSharedPreferences(AUTH_PREFERENCES_NAME)
        runCatching {
            // runCatching keeps a missing entry or a keystore error from stopping recovery. If
            // createPreferences fails again below, that exception leaves initialize.
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        }
        preferences = createPreferences(context)
    }

    @Synchronized
    fun save(token: String, signedInUser: SignedInUser) {
        accessToken = token
        user = signedInUser
        // With SharedPreferences, putString with a null value removes the key, so a null birthDate
        // or sex reads back as null.
        preferences.edit()
            .putString("access_token", token)
            .putLong("user_id", signedInUser.id)
            .putString("email", signedInUser.email)
            .putString("display_name", signedInUser.displayName)
            .putString("role", signedInUser.role)
            .putString("birth_date", signedInUser.birthDate)
            .putString("sex", signedInUser.sex)
            .putString("health_notes", signedInUser.healthNotes)
            .putString("preferred_language", signedInUser.preferredLanguage)
            .putString("weather_mode", signedInUser.weatherMode)
            .putString("weather_city", signedInUser.weatherCity)
            .putBoolean("weather_configured", signedInUser.weatherConfigured)
            .putString("nutrition_goal", signedInUser.nutritionGoal)
            .putString("diet_type", signedInUser.dietType)
            .putBoolean("review_account", signedInUser.reviewAccount)
            .apply {
                // This block is Kotlin's scope apply on the editor; the trailing apply() then
                // writes asynchronously, after the in-memory fields have already changed.
                if (signedInUser.weightKg != null) putFloat("weight_kg", signedInUser.weightKg.toFloat()) else remove("weight_kg")
                if (signedInUser.heightCm != null) putFloat("height_cm", signedInUser.heightCm.toFloat()) else remove("height_cm")
            }
            .apply()
    }

    @Synchronized
    fun clear() {
        // Also empties NutritionDaySnapshots.cache, then removes every stored key, the token
        // included.
        NutritionDaySnapshots.cache.clear()
        accessToken = null
        user = null
        preferences.edit().clear().apply()
    }

    /**
     * Needs both a non-blank token and a user; the read is not synchronized.
     */
    val isSignedIn: Boolean get() = !accessToken.isNullOrBlank() && user != null

    /** Atomically captures the signed-in user together with a non-blank access token. */
    @Synchronized
    fun diagnosticSession(): Pair<SignedInUser, String>? = user?.let { currentUser -> accessToken?.takeIf(String::isNotBlank)?.let { currentUser to it } }
    val isAdmin: Boolean get() = user?.role == "admin"
    val isReviewAccount: Boolean get() = user?.reviewAccount == true
    /**
     * A null user gives false. Otherwise it needs a non-blank birth date and sex and both
     * measurements, which is the same test ApprovedPageHeader applies before showing its food and
     * workout actions.
     */
    val isProfileComplete: Boolean get() = user?.let { !it.birthDate.isNullOrBlank() && !it.sex.isNullOrBlank() && it.weightKg != null && it.heightCm != null } == true
}
