/*
 * Runs a sync-tab action only when Health Connect already grants what syncing needs; otherwise it
 * parks the action and launches the permission request. If the permission check itself fails, the
 * parked action is cleared and the user sees either a quota message or a sync failure tagged with
 * the permissions step.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.HealthConnectClient
import ru.selmevo.healthconnectinspector.sync.HealthConnectAccess
import ru.selmevo.healthconnectinspector.sync.HealthConnectPermissions
import ru.selmevo.healthconnectinspector.sync.HealthSyncProgress

// Moved out of MainActivity.kt: the sync area joins it to the sync tab's buttons.
internal suspend fun MainActivity.runWithHealthPermissions(client: HealthConnectClient, action: () -> Unit) {
    try {
        val granted = client.permissionController.getGrantedPermissions()
        if (HealthConnectPermissions.canSync(granted)) {
            action()
        } else {
            // Parked for whatever handles the permission launcher's result; the catch below clears
            // it again.
            pendingHealthPermissionAction = action
            showSyncFeedback(syncText("permission_prompt"))
            permissionLauncher.launch(healthPermissionRequest(client))
        }
    } catch (error: Exception) {
        statusView.text = UiLocalizer.ui("Не удалось проверить разрешения Health Connect")
        pendingHealthPermissionAction = null
        showSyncFeedback(
            if (HealthConnectAccess.isQuotaError(error)) {
                friendlyErrorMessage(error)
            } else {
                HealthSyncProgressText.failure(
                    AppLanguage.currentCode(this),
                    error,
                    HealthSyncProgress(operation = "permissions")
                )
            }
        )
    }
}
