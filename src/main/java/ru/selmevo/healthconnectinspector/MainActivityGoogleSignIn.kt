/*
 * Runs Google sign-in either through the Credential Manager sheet or through a browser flow, then
 * stores the resulting session and refreshes the screen. signInWithGoogle disables the button and
 * launches runGoogleSignIn on the activity's scope; runGoogleSignIn re-enables the button in its
 * finally block on every exit. A successful result replaces the session, clears local data when
 * the account changed, applies the user's language and reschedules birthday notifications.
 * Failures split three ways: a dismissed sheet adds a browser button through
 * showBrowserAuthFallback, a missing provider retries in the browser automatically, and anything
 * else shows an error message.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Color
import android.util.Base64
import android.view.View
import android.widget.Button
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.BirthdayNotificationScheduler

internal suspend fun MainActivity.runGoogleSignIn(browser: Boolean, resumeOnly: Boolean) {
    // Read before sign-in so that a switch to a different account can be detected once the new
    // user arrives.
    val previousUserId = AuthSession.user?.id

    try {
        val result = if (browser) {
            BrowserSignIn.signIn(this, resumeOnly)
        } else {
            // A fresh 32-byte random nonce is made for each attempt and encoded URL-safe without
            // padding or wrapping, giving 43 characters; the same string goes to Google and to
            // fetchGoogleSignInResult.
            val nonceBytes = ByteArray(32)
            SecureRandom().nextBytes(nonceBytes)
            val nonce = Base64.encodeToString(
                nonceBytes,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            val googleIdOption = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .setNonce(nonce)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
            val response = credentialManager.getCredential(this, request)
            val credential = response.credential
            // Any other credential type makes check throw IllegalStateException, which falls into
            // the generic error branch below.
            check(
                credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                "Google не вернул данные учётной записи"
            }
            val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
            authStatus.visibility = View.VISIBLE
            authStatus.text = UiLocalizer.ui("Подключаю профиль SelfTrainee…")
            // The exchange with the backend runs on the IO dispatcher, and the status text is set
            // before it so the user sees progress.
            withContext(Dispatchers.IO) {
                fetchGoogleSignInResult(googleCredential, nonce)
            }
        }
        // A null result leaves the saved session untouched and only asks the user to finish in the
        // browser.
        if (result == null) {
            authStatus.visibility = View.VISIBLE
            authStatus.text = UiLocalizer.ui("Завершите вход в браузере. Если он закрыт, нажмите «Продолжить с Google» ещё раз.")
            return
        }
        // Another account signed in: drop the previous user's local data.
        if (previousUserId != null && previousUserId != result.user.id) {
            withContext(Dispatchers.IO) {
                clearSyncState()
            }
            // This clears the whole preferences file, not single keys, after the sync state was
            // cleared off the main thread.
            getSharedPreferences("fitme360", Context.MODE_PRIVATE).edit().clear().apply()
        }
        val preferredLanguage = result.user.preferredLanguage
        // Compared before saving; for example, current "en" and preferred "ru" trigger recreate,
        // while a null preference keeps the current language.
        val languageChanged = preferredLanguage != null && preferredLanguage != AppLanguage.currentCode(this)
        AuthSession.save(result.accessToken, result.user)
        preferredLanguage?.let { AppLanguage.save(this, it) }
        BirthdayNotificationScheduler.scheduleNext(this)
        authStatus.visibility = View.GONE
        updateAuthenticatedUi()
        // Recreate comes last, so the activity restarts only after the session and language are
        // stored.
        if (languageChanged) recreate()
    } catch (error: Exception) {
        // Coroutine cancellation is rethrown so that leaving the scope is not reported as a
        // sign-in error.
        if (error is CancellationException) throw error
        if (error is GetCredentialCancellationException) {
            authStatus.visibility = View.VISIBLE
            authStatus.setTextColor(Color.parseColor("#B3261E"))
            authStatus.text = UiLocalizer.ui("Google не завершил вход. Можно повторить попытку или войти через браузер.")
            showBrowserAuthFallback()
        } else if (
            !browser &&
            (error is GetCredentialProviderConfigurationException || error is NoCredentialException)
        ) {
            // No usable credential provider on the device: retry through the browser.
            window.decorView.post {
                // Posted so that it runs after this call's finally has re-enabled the button; it
                // is skipped if the activity is closing.
                if (!isFinishing && !isDestroyed) signInWithGoogle(browser = true)
            }
        } else {
            authStatus.visibility = View.VISIBLE
            authStatus.setTextColor(Color.parseColor("#B3261E"))
            authStatus.text = UserErrors.message(error, "auth.google")
        }
    } finally {
        // Runs on success, on the early return for a pending browser sign-in, on errors and on
        // rethrown cancellation.
        googleSignInButton.isEnabled = true
    }
}

/** The gate's Google button, and the browser flow's resume when the user comes back. */
internal fun MainActivity.signInWithGoogle(browser: Boolean = false, resumeOnly: Boolean = false) {
    // Disabled until runGoogleSignIn finishes, so a second tap cannot start a parallel attempt.
    googleSignInButton.isEnabled = false
    scope.launch { runGoogleSignIn(browser, resumeOnly) }
}

/** After Google's own sheet was dismissed, the gate also offers the sign-in in the browser. */
internal fun MainActivity.showBrowserAuthFallback() {
    val gate = authGate as android.view.ViewGroup
    // The tag check keeps repeated dismissals from adding more than one browser button.
    if (gate.findViewWithTag<View>("browserSignIn") != null) return
    // Inserted directly after the Google button in the gate.
    gate.addView(Button(this).apply {
        tag = "browserSignIn"
        text = UiLocalizer.ui("Войти через браузер")
        StandardUi.outlinedButton(this)
        setOnClickListener { signInWithGoogle(browser = true) }
    }, gate.indexOfChild(googleSignInButton) + 1)
}
