/*
 * After sign-in, reports an app open for the given user and records it on the activity. It then
 * clears the in-flight flag and, if allowed, starts the authenticated app.
 */
package ru.selmevo.healthconnectinspector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdateAuthenticatedUi(
    private val userId: Long?,
    private val token: String?,
    private val activity: MainActivity
) {
    suspend fun run() {
        // Short-circuits: no report is sent unless both userId and token are present.
        val reported = userId != null && token != null && withContext(Dispatchers.IO) {
            ReportAppOpen(token).run()
        }
        // The session user is checked again because it may have changed while the report was in
        // flight.
        if (reported && AuthSession.user?.id == userId) {
            activity.reportedOpenUser = userId
        }
        // Cleared whatever the outcome, including when no report was sent.
        activity.appOpenReportInFlight = false
        if (activity.authenticatedAppStarted && AuthSession.user?.id == userId) {
            activity.startAuthenticatedApp()
        }
    }
}
