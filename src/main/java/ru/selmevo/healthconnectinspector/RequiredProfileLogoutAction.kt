/*
 * Signs the user out by attempting a server logout on the IO dispatcher, ignoring any failure. It
 * then clears local account data and dismisses and drops the required-profile dialog before
 * refreshing the UI.
 */
package ru.selmevo.healthconnectinspector

import android.app.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient

internal class RequiredProfileLogoutAction(private val activity: MainActivity, private val dialog: Dialog) {
    suspend fun execute() {
        // Local data is cleared even if the server logout fails
        runCatching { withContext(Dispatchers.IO) { GoogleAuthApiClient().logout() } }
        activity.clearLocalAccountData()
        activity.authenticatedAppStarted = false
        dialog.dismiss()
        activity.requiredProfileDialog = null
        activity.updateAuthenticatedUi()
    }
}
