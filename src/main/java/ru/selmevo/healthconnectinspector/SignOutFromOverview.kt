package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient

internal suspend fun signOutFromOverview(activity: MainActivity, dialog: AlertDialog) {
    // A failed server logout is ignored; local account data is cleared regardless.
    runCatching {
        withContext(Dispatchers.IO) { GoogleAuthApiClient().logout() }
    }
    // Local state is cleared before updateAuthenticatedUi so the refresh sees the signed-out
    // account.
    activity.clearLocalAccountData()
    activity.authenticatedAppStarted = false
    dialog.dismiss()
    activity.profileDialog = null
    activity.updateAuthenticatedUi()
}
