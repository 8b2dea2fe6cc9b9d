/*
 * Shows an update dialog for each announced update that is newer than the installed version and
 * whose prompt is claimed.
 */
package ru.selmevo.healthconnectinspector

import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.watchAppUpdates() {
    // collectLatest abandons an unfinished check when a newer update value arrives.
    AppUpdateMonitor.latest.collectLatest { update ->
        if (update == null || isFinishing || isDestroyed || appUpdateDialog?.isShowing == true) return@collectLatest
        @Suppress("DEPRECATION")
        val version = packageManager.getPackageInfo(packageName, 0).longVersionCode
        if (update.versionCode <= version || !AppUpdateMonitor.claimPrompt(update)) return@collectLatest
        appUpdateDialog = showAppUpdate(update)
    }
}
