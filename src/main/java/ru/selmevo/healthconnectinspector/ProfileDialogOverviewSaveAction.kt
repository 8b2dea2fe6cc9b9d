/*
 * Saves one profile field chosen in the overview dialog and reports the outcome through the done
 * callback. For weatherMode set to gps, it first needs location permission and a last known fix.
 * The fix's latitude and longitude go into Ref holders passed to updateProfileFromOverview, which
 * runs on the IO dispatcher. The returned user is stored in AuthSession only if the same user is
 * still signed in. A language change is also saved, flagged in shared preferences and followed by
 * recreating the activity.
 */
package ru.selmevo.healthconnectinspector

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProfileDialogOverviewSaveAction(
    private val done: (Boolean) -> Unit,
    private val kind: String,
    private val value: String,
    private val activity: MainActivity
) {
    suspend fun execute() {
        // With no signed-in user, nothing is sent and done(false) is reported at once.
        val user = AuthSession.user ?: return done(false)
        try {
            // accuracy is a latitude/longitude pair only for kind weatherMode with value gps; for
            // every other edit it is null, so both Ref elements passed below hold null.
            val accuracy = if (kind == "weatherMode" && value == "gps") {
                val fine = Manifest.permission.ACCESS_FINE_LOCATION
                val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
                // Only coarse permission is checked, but both are requested. The call then ends
                // with done(false) instead of waiting for the grant, so the user has to pick GPS
                // again.
                val granted = ContextCompat.checkSelfPermission(activity, coarse) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    activity.requestPermissions(arrayOf(coarse, fine), 704)
                    Toast.makeText(activity, UiLocalizer.text(activity, "Разрешите геолокацию и выберите GPS ещё раз"), Toast.LENGTH_LONG).show()
                    done(false)
                    return
                }
                val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Take the most recent last known fix across all providers
                listOf("gps", "network", "passive")
                    .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
                    .maxByOrNull { it.time }
                    ?.let { location -> location.latitude to location.longitude }
                    ?: run {
                        // No provider gave a fix, so the save stops before any network call is
                        // made.
                        Toast.makeText(
                            activity,
                            UiLocalizer.text(activity, "Не удалось получить координаты. Включите геолокацию и повторите."),
                            Toast.LENGTH_LONG
                        ).show()
                        done(false)
                        return
                    }
            } else {
                null
            }
            val updated = withContext(Dispatchers.IO) {
                updateProfileFromOverview(user, kind, value, activity, Ref.ObjectRef<Double?>().apply { element = accuracy?.first }, Ref.ObjectRef<Double?>().apply { element = accuracy?.second })
            }
            // If the user logged out or switched accounts while the request ran, the result is not
            // stored and done(false) is reported.
            if (AuthSession.user?.id == user.id) {
                AuthSession.save(requireNotNull(AuthSession.accessToken), updated)
                // This is computed before AppLanguage.save, because afterwards currentCode would
                // already equal value and the change would go unnoticed.
                val changedLanguage = kind == "language" && AppLanguage.currentCode(activity) != value
                if (kind == "language") {
                    AppLanguage.save(activity, value)
                }
                if (changedLanguage) {
                    activity.getSharedPreferences("fitme360_language", Context.MODE_PRIVATE)
                        .edit().putBoolean("refresh_ai_after_language_change", true).apply()
                }
                activity.updateAuthenticatedUi()
                done(true)
                // Re-selecting the language already in use saves it but does not recreate the
                // activity.
                if (changedLanguage) {
                    activity.recreate()
                }
            } else {
                done(false)
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so it still propagates; any other error becomes a toast and
            // done(false).
            if (error is CancellationException) throw error
            Toast.makeText(activity, activity.friendlyErrorMessage(error), Toast.LENGTH_LONG).show()
            done(false)
        }
    }

}
