/*
 * Reads the granted Health Connect permissions and sets the access label: granted when every read
 * permission is held, otherwise partial or denied depending on HealthConnectPermissions.canSync.
 * The setup link is shown unless every read permission is granted.
 */
package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import ru.selmevo.healthconnectinspector.sync.HealthConnectPermissions

internal suspend fun MainActivity.updateHealthConnectSetupLink(
    setupLink: TextView,
    client: HealthConnectClient,
    accessLabel: TextView,
) {
    val shouldShow = try {
        val allGranted = client.permissionController.getGrantedPermissions()
        if (readPermissions.all { permission -> permission in allGranted }) {
            accessLabel.text = syncText("access_granted")
            false
        } else {
            accessLabel.text = syncText(if (HealthConnectPermissions.canSync(allGranted)) "partial" else "denied_short")
            true
        }
    } catch (e: Exception) {
        accessLabel.text = syncText("check_failed")
        true
    }
    setupLink.visibility = if (shouldShow) View.VISIBLE else View.GONE
}
