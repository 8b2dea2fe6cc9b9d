/*
 * Sets up the sync tab on its first showing. Extra cards are inserted into the page, and the
 * buttons are wired to permission requests, history or recent sync, archive import, sync details
 * and backend diagnostics. On every showing, the Health Connect setup link and access label are
 * refreshed on the activity scope. Backend diagnostics come from DiagnosticsApiClient and are
 * turned into localized lines by backendDiagnosticsText, then shown in SyncDetailsDialog.
 */
package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.BackendDiagnostics
import ru.selmevo.healthconnectinspector.sync.DiagnosticsApiClient
import ru.selmevo.healthconnectinspector.sync.HealthConnectAccess
import ru.selmevo.healthconnectinspector.sync.SyncDiagnostics

/** Runs each time the sync tab is shown: the screen is set up once, the access label is checked again. */
internal fun MainActivity.showSyncTab() {
    val accessLabel = findViewById<TextView>(R.id.healthConnectAccess)
    val setupLink = findViewById<TextView>(R.id.setupHealthConnectLink)
    if (!syncTabInstalled) {
        syncTabInstalled = true
        SyncScreenChrome.install(this)
        val page = findViewById<LinearLayout>(R.id.syncTab)
        // The category strip sits under the overview, the transfer card under the archive card.
        page.addView(DataSyncStrip(this), page.indexOfChild(findViewById(R.id.syncOverview)) + 1,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        // The transfer card is inserted after the import button's parent container, so it follows
        // that whole card and not just the button.
        page.addView(StravaTransferSettings.card(this), page.indexOfChild(findViewById<View>(R.id.importStravaButton).parent as View) + 1,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        setupLink.text = HealthConnectStrings.setup(AppLanguage.currentCode(this))
        setupLink.setOnClickListener { openHealthConnectSetup() }
        findViewById<View>(R.id.permissionsButton).setOnClickListener { requestHealthPermissions() }
        findViewById<View>(R.id.yearButton).setOnClickListener { startHealthSync(history = true) }
        findViewById<View>(R.id.scanButton).setOnClickListener { startHealthSync(history = false) }
        // The document picker is limited to zip files.
        findViewById<View>(R.id.importStravaButton).setOnClickListener { stravaArchiveLauncher.launch(arrayOf("application/zip")) }
        findViewById<View>(R.id.syncDetailsButton).setOnClickListener { SyncDetailsDialog.show(this, SyncDiagnostics.recent(this)) }
        findViewById<TextView>(R.id.backendDiagnosticsButton).apply {
            text = UiLocalizer.ui("Диагностика сервера")
            setOnClickListener { showBackendDiagnostics() }
        }
    }
    // This runs on every showing, so a change made in Health Connect settings appears when the tab
    // is reopened.
    scope.launch { updateHealthConnectSetupLink(setupLink, HealthConnectAccess.client(this@showSyncTab), accessLabel) }
}

/**
 * Messages are looked up by key for the current app language code.
 */
internal fun MainActivity.syncText(key: String): String = HealthConnectStrings.message(AppLanguage.currentCode(this), key)

/** Sync outcomes and hints stay readable under the tab until the next one. */
internal fun MainActivity.showSyncFeedback(text: String) {
    resultView.text = text
}

/** Asks the backend how it, its database and the AI gateway are doing, and shows the answer. */
internal fun MainActivity.showBackendDiagnostics() {
    // The button stays busy until the finally block clears it, whether or not the call fails.
    setButtonProgress(listOf(R.id.backendDiagnosticsButton), true)
    scope.launch {
        try {
            SyncDetailsDialog.show(this@showBackendDiagnostics, backendDiagnosticsText(DiagnosticsApiClient().run()), "Диагностика сервера")
        } catch (error: Exception) {
            // A failure goes to the status line, and no dialog is shown.
            statusView.text = friendlyErrorMessage(error)
        } finally {
            setButtonProgress(listOf(R.id.backendDiagnosticsButton), false)
        }
    }
}

private fun backendDiagnosticsText(d: BackendDiagnostics): String {
    fun state(ok: Boolean) = UiLocalizer.ui(if (ok) "работает" else "не отвечает")
    // listOfNotNull drops null fields. For example, a reachable gateway with a known IP but no
    // HTTP status or latency gives only reachability, DNS and IP, joined by commas.
    val gateway = listOfNotNull(
        state(d.gatewayReachable),
        "DNS " + state(d.gatewayDnsOk),
        d.gatewayIp?.let { "IP $it" },
        d.gatewayHttpStatus?.let { "HTTP $it" },
        d.gatewayLatencyMs?.let { "$it ms" },
    ).joinToString(", ")
    // Each part gets its own line. The error line appears only when the gateway reported an error.
    return listOfNotNull(
        UiLocalizer.ui("Сервер") + ": " + state(d.backendOk),
        UiLocalizer.ui("База данных") + ": " + state(d.databaseOk) + (d.databaseLatencyMs?.let { ", $it ms" } ?: ""),
        UiLocalizer.ui("AI-шлюз") + ": " + gateway,
        d.gatewayError?.let { UiLocalizer.ui("Ошибка") + ": " + it },
    ).joinToString("\n")
}
