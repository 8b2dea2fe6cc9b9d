/*
 * Runs a sign-in that finishes in the browser and keeps its session in the private
 * "browser_signin" preferences. It hooks that storage, the clock, the server calls and the browser
 * launch into BrowserSignInFlow. Starting creates a random 32-byte proof and sends only its
 * fingerprint to begin. It accepts the returned URL only if it is https on the API host at
 * /auth/google/browser-start, and stores the session with a 600_000 ms (ten-minute) expiry. A
 * later call with resumeOnly polls that stored session for the result.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient
import ru.selmevo.healthconnectinspector.sync.GoogleAuthResult

object BrowserSignIn {
    suspend fun signIn(activity: Activity, resumeOnly: Boolean = false): GoogleAuthResult? {
        val preferences = activity.getSharedPreferences("browser_signin", Context.MODE_PRIVATE)
        val apiClient = GoogleAuthApiClient()
        return BrowserSignInFlow(
            load = {
                val state = preferences.getString("state", null)
                val proof = preferences.getString("proof", null)
                if (state == null || proof == null) {
                    null
                } else {
                    // A missing "expires" reads as 0, so resume treats the session as already
                    // expired.
                    BrowserSignInFlow.Session(state, proof, preferences.getLong("expires", 0L))
                }
            },
            save = { session ->
                preferences.edit {
                    // clear() runs first, so saving null wipes the session and saving a new one
                    // leaves no old keys behind.
                    clear()
                    if (session != null) {
                        putString("state", session.state)
                        putString("proof", session.proof)
                        putLong("expires", session.expires)
                    }
                }
            },
            now = System::currentTimeMillis,
            begin = {
                val proof = ByteArray(32)
                SecureRandom().nextBytes(proof)
                val proofHex = proof.joinToString("") { byte -> "%02x".format(byte) }
                val response = withContext(Dispatchers.IO) {
                    // The 32 bytes become 64 hex characters; only their fingerprint goes out here,
                    // and the raw hex stays stored for polling.
                    apiClient.beginBrowser(
                        PlanExerciseSteps.fingerprint(proofHex),
                        AppLanguage.currentCode(activity),
                    )
                }
                val url = Uri.parse(response.getString("url"))
                require(
                    url.scheme == "https" &&
                        url.host == Uri.parse(AppConfig.API_BASE_URL).host &&
                        url.path == "/auth/google/browser-start",
                )
                BrowserSignInFlow.Session(
                    state = response.getString("state"),
                    proof = proofHex,
                    expires = System.currentTimeMillis() + 600_000L,
                ) to url.toString()
            },
            launch = { url -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
            poll = { session ->
                withContext(Dispatchers.IO) {
                    // Polling sends the stored state together with the raw proof whose fingerprint
                    // began the session.
                    apiClient.pollBrowser(session.state, session.proof)
                }
            },
        ).run {
            // With resumeOnly the stored session is polled and its result or null is returned;
            // otherwise a new session is begun, the browser is opened and null is returned.
            if (resumeOnly) resume() else {
                start()
                null
            }
        }
    }
}
