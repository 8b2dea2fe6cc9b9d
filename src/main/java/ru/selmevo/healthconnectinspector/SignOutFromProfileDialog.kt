/*
 * Signs out from the profile dialog by trying the server logout on the IO dispatcher and ignoring
 * any failure through runCatching. It then always clears local account data, resets the started
 * flag, closes the dialog and refreshes the UI.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient

internal suspend fun signOutFromProfileDialog(
    activity: MainActivity,
    dialog: AlertDialog
) {
    runCatching {
        withContext(Dispatchers.IO) {
            GoogleAuthApiClient().logout()
        }
    }
    activity.clearLocalAccountData()
    activity.authenticatedAppStarted = false
    dialog.dismiss()
    activity.profileDialog = null
    activity.updateAuthenticatedUi()
}
