package ru.selmevo.healthconnectinspector

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient
import ru.selmevo.healthconnectinspector.sync.HealthConnectAccess
import ru.selmevo.healthconnectinspector.sync.HealthConnectPermissions
import ru.selmevo.healthconnectinspector.sync.HealthSyncProgress
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient
import ru.selmevo.healthconnectinspector.sync.HistoryDayItem

class MainActivity : ComponentActivity() {

    private suspend fun loadExpandedDay(day: HistoryDayItem, expandedContainer: LinearLayout) {
        try {
            val detail = HistoryApiClient().day(day.date)
            // Old views are cleared only after the fetch returns, so the previous content stays
            // visible while loading.
            expandedContainer.removeAllViews()
            addExpandedDaySummary(expandedContainer, detail)
        } catch (error: Exception) {
            expandedContainer.removeAllViews()
            expandedContainer.addView(TextView(this).apply {
                text = UserErrors.message(error)
                setTextColor(Color.parseColor("#B42318"))
                setPadding(dp(10), dp(10), dp(10), dp(10))
            })
        }
    }

    private suspend fun reportVisibleAppOpen(userId: Long, token: String) {
        // The network call runs off the main thread, and any exception becomes a false result
        // instead of escaping.
        val reported = withContext(Dispatchers.IO) {
            runCatching { AppOpenReporter.report(token) }.isSuccess
        }
        // Only remember the report if the same user is still signed in
        if (reported && AuthSession.user?.id == userId) {
            reportedOpenUser = userId
        }
        // Cleared whether or not the report succeeded, so a later call can try again.
        appOpenReportInFlight = false
    }

    private suspend fun runWithHealthPermissions(client: HealthConnectClient, action: () -> Unit) {
        try {
            val granted = client.permissionController.getGrantedPermissions()
            if (HealthConnectPermissions.canSync(granted)) {
                action()
            } else {
                // Kept so the action can run once the permission result arrives, rather than being
                // lost.
                pendingHealthPermissionAction = action
                showSyncFeedback(syncText("permission_prompt"))
                permissionLauncher.launch(healthPermissionRequest(client))
            }
        } catch (error: Exception) {
            statusView.text = UiLocalizer.ui("Не удалось проверить разрешения Health Connect")
            // Dropped so that a stale action cannot run after a failed check.
            pendingHealthPermissionAction = null
            showSyncFeedback(
                if (HealthConnectAccess.isQuotaError(error)) {
                    friendlyErrorMessage(error)
                } else {
                    HealthSyncProgressText.failure(
                        AppLanguage.currentCode(this),
                        error,
                        HealthSyncProgress(phase = "permissions")
                    )
                }
            )
        }
    }

    private fun confirmAccountDeletion() {
        GoogleAuthApiClient().deleteAccount()
    }

    private fun deleteAccountData(userId: Long) {
        FoodDiaryStore.deleteAccountData(this, userId)
    }

}
