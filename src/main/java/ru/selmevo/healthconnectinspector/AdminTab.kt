/*
 * Installs the admin overview on the first call, then loads the report off the main thread and
 * renders it, or shows the error on the summary line. The refresh button calls this same function
 * again.
 */
package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the admin overview into the admin tab; the tab's refresh button runs it again. */
internal fun MainActivity.loadAdminStatistics() {
    // The flag limits install and the refresh listener to one setup per activity, however often
    // this runs.
    if (!adminOverviewInstalled) {
        adminOverviewInstalled = true
        AdminOverviewUi.install(this) { updateTabSelection(R.id.currentStateTab, true) }
        findViewById<View>(R.id.adminStatisticsRefreshButton).setOnClickListener { loadAdminStatistics() }
    }
    // Checked again after the fetch and on failure, so nothing is drawn for an account that
    // changed in the meantime.
    val account = AuthSession.user?.id
    val refresh = findViewById<View>(R.id.adminStatisticsRefreshButton)
    setViewProgress(refresh, true)
    scope.launch {
        try {
            val report = withContext(Dispatchers.IO) { loadAdminStatisticsReport() }
            if (AuthSession.user?.id != account) return@launch
            AdminOverviewUi.render(this@loadAdminStatistics, report, { AiAuditDialog.show(this@loadAdminStatistics) }) { userId ->
                AiAuditDialog.show(this@loadAdminStatistics, userId)
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation is never shown as an error.
            throw error
        } catch (error: Exception) {
            // The hidden summary line carries the error; the next render hides it again.
            if (AuthSession.user?.id == account) findViewById<TextView>(R.id.adminStatisticsSummary).apply {
                visibility = View.VISIBLE
                text = friendlyErrorMessage(error)
            }
        } finally {
            setViewProgress(refresh, false)
        }
    }
}
