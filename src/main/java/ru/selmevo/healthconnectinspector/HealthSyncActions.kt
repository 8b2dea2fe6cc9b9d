package ru.selmevo.healthconnectinspector

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.BackgroundAlarmScheduler
import ru.selmevo.healthconnectinspector.sync.HealthConnectAccess
import ru.selmevo.healthconnectinspector.sync.HealthConnectPermissions
import ru.selmevo.healthconnectinspector.sync.HealthSyncProgress
import ru.selmevo.healthconnectinspector.sync.HealthSyncRepository
import ru.selmevo.healthconnectinspector.sync.SyncScheduler

/** Every record type the sync reads; with all of them granted the access label says so. */
internal val MainActivity.readPermissions: Set<String>
    get() = HealthConnectPermissions.syncedTypes.map { HealthPermission.getReadPermission(it) }.toSet()

/** The read permissions, with background reading and older history where this Health Connect offers them. */
internal fun MainActivity.healthPermissionRequest(client: HealthConnectClient): Set<String> = readPermissions + listOf(
    HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND to HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND,
    HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY to HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY,
).filter { (feature, _) -> client.features.getFeatureStatus(feature) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE }
    .map { (_, permission) -> permission }

/** The permissions button: asks when nothing can be read yet, then shows the access state. */
internal fun MainActivity.requestHealthPermissions() {
    scope.launch { runWithHealthPermissions(HealthConnectAccess.client(this@requestHealthPermissions)) { refreshHealthConnectAccess() } }
}

/** Health Connect's answer: the action waiting for access runs, or the user learns nothing may be read. */
internal fun MainActivity.onHealthPermissionsResult(granted: Set<String>) {
    val action = pendingHealthPermissionAction
    pendingHealthPermissionAction = null
    if (HealthConnectPermissions.canSync(granted)) action?.invoke() else showSyncFeedback(syncText("permission_denied"))
    refreshHealthConnectAccess()
}

private fun MainActivity.refreshHealthConnectAccess() {
    scope.launch {
        updateHealthConnectSetupLink(findViewById<TextView>(R.id.setupHealthConnectLink), HealthConnectAccess.client(this@refreshHealthConnectAccess),
            findViewById<TextView>(R.id.healthConnectAccess))
    }
}

/** The setup link opens Health Connect's own settings, or its store page when it must be installed or updated. */
internal fun MainActivity.openHealthConnectSetup() {
    val intent = if (HealthConnectClient.getSdkStatus(this) == HealthConnectClient.SDK_AVAILABLE) Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
    else Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata"))
    try {
        startActivity(intent)
    } catch (error: ActivityNotFoundException) {
        showSyncFeedback(syncText("launch_failed"))
    }
}

/** The year and scan buttons: one sync at a time, once Health Connect lets the app read. */
internal fun MainActivity.startHealthSync(history: Boolean) {
    if (healthSyncJob?.isActive == true) return showSyncFeedback(syncText("busy"))
    scope.launch {
        runWithHealthPermissions(HealthConnectAccess.client(this@startHealthSync)) {
            healthSyncJob = scope.launch { runHealthSync(history) }
        }
    }
}

/** Shows the sync's latest step and how long it has taken; ProgressHeartbeat calls it every second. */
internal fun MainActivity.renderProgress(latestProgress: Ref.ObjectRef<HealthSyncProgress?>, operationStarted: Ref.LongRef) {
    val elapsed = (SystemClock.elapsedRealtime() - operationStarted.element) / 1000
    statusView.text = HealthSyncProgressText.progress(AppLanguage.currentCode(this), latestProgress.element ?: HealthSyncProgress(), elapsed)
}

/**
 * Runs the sync with its progress on screen and saves what each category gave for the overview
 * and the status strip.
 */
private suspend fun MainActivity.runHealthSync(history: Boolean) {
    val user = AuthSession.user?.id ?: return
    val language = AppLanguage.currentCode(this)
    val buttons = listOf(R.id.permissionsButton, R.id.yearButton, R.id.scanButton)
    val latest = Ref.ObjectRef<HealthSyncProgress?>()
    val started = Ref.LongRef().apply { element = SystemClock.elapsedRealtime() }
    setButtonProgress(buttons, true)
    DataSyncStatus.phase(this, user, "loading")
    val heartbeat = scope.launch { ProgressHeartbeat(this@runHealthSync, latest, started).run() }
    try {
        val result = try {
            HealthSyncRepository(this).sync(history) { progress ->
                // The seconds shown count from the start of the current step.
                if (progress.operation != latest.element?.operation) started.element = SystemClock.elapsedRealtime()
                latest.element = progress
            }
        } finally {
            heartbeat.cancel()
        }
        val checked = result.rangeEnd.toEpochMilli()
        val found = mapOf(
            "steps" to result.activityIntervalCount, "distance" to result.activityIntervalCount, "sleep" to result.sleepCount,
            "pulse" to result.rhrCount + result.heartRateSampleCount, "workouts" to result.exerciseCount,
        )
        // A scan reads only recent days, so a category it finds empty keeps what earlier syncs found.
        found.forEach { (category, count) -> DataSyncStatus.save(this, user, category, count > 0, checked, incremental = !history) }
        DataSyncStatus.phase(this, user, "ready")
        val done = HealthSyncProgressText.done(language, latest.element?.savedBatches ?: 0)
        statusView.text = done
        showSyncFeedback(when {
            found.values.all { it == 0 } && result.dailyAggregateCount == 0 -> syncText("empty")
            result.historyLimited -> syncText("available_period")
            else -> done
        })
        SleepNotification(this, result).run()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        DataSyncStatus.phase(this, user, "error")
        val text = if (HealthConnectAccess.isQuotaError(error)) friendlyErrorMessage(error)
            else HealthSyncProgressText.failure(language, error, latest.element ?: HealthSyncProgress())
        statusView.text = text
        showSyncFeedback(text)
    } finally {
        setButtonProgress(buttons, false)
    }
}

/** After sign-in: the hourly background sync and the alarms (15-minute sync, evening check-in). */
internal fun MainActivity.scheduleBackgroundSync() {
    SyncScheduler.schedulePeriodic(applicationContext)
    BackgroundAlarmScheduler.scheduleAll(applicationContext)
}
