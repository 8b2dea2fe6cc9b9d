/*
 * Signs a reviewer in with a login and secret on the IO dispatcher, then swaps the local account
 * for the new session and refreshes the UI. On failure it shows a localized error on the password
 * field and makes the dialog usable again.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.ApiHttpException
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient

internal suspend fun MainActivity.reviewSignIn(language: String, password: EditText, dialog: AlertDialog, submit: Button, cancel: Button, close: ImageButton, login: String, secret: String) {
    try {
        // Only the network call runs off the main thread; everything after it touches views.
        val result = withContext(Dispatchers.IO) { GoogleAuthApiClient().signInForReview(login, secret) }
        // Local data is wiped before the new session is saved, so nothing from a previous account
        // mixes with it.
        clearLocalAccountData()
        AuthSession.save(result.accessToken, result.user.copy(preferredLanguage = language))
        authenticatedAppStarted = false
        password.text.clear()
        dialog.dismiss()
        updateAuthenticatedUi()
    } catch (e: Exception) {
        // A non-HTTP failure passes a null status code.
        password.error = DemoStrings.error(language, (e as? ApiHttpException)?.statusCode)
        submit.isEnabled = true
        cancel.isEnabled = true
        close.isEnabled = true
        dialog.setCancelable(true)
    } finally {
        // Runs on both success and failure.
        googleSignInButton.isEnabled = true
    }
}
