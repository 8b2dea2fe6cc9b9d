/*
 * Imports a Strava archive in two stages. First it pulls the activities.csv bytes out of the
 * chosen archive off the main thread and uploads them, then shows the import counts and refreshes
 * the statistics options. Only after that does it start the activity's detail-file upload for the
 * same uri. The import button shows progress for the whole run, and the result pulse runs too. On
 * failure the status and result views show an error message.
 */
package ru.selmevo.healthconnectinspector

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.StravaImportApiClient

internal class StravaArchiveImport(
    private val activity: MainActivity,
    private val uri: Uri
) {
    suspend fun run() {
        // Turned on before any work, so it covers reading the archive as well as the upload.
        activity.setButtonProgress(listOf(R.id.importStravaButton), true)
        activity.startResultPulse()
        // Once the detail upload has started, the button is not reset here.
        var detailsStarted = false
        try {
            activity.showProcessingStatus(
                "\u0418\u0449\u0443 activities.csv \u0432 \u0430\u0440\u0445\u0438\u0432\u0435 Strava",
                false
            )
            activity.resultView.text = UiLocalizer.ui("\u041e\u0431\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u044e \u0430\u0440\u0445\u0438\u0432 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e. \u041c\u0435\u0434\u0438\u0430\u0444\u0430\u0439\u043b\u044b \u0438 \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u044e\u0442\u0441\u044f.")
            // Reading the archive can be slow, so it runs on the IO dispatcher. The UI updates
            // around it stay on the caller's context.
            val bytes = withContext(Dispatchers.IO) {
                activity.stravaArchiveCsvBytes(uri)
            }
            activity.showProcessingStatus("\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u044e activities.csv", false)
            val result = StravaImportApiClient(activity.contentResolver).uploadBytes(bytes, "activities.csv")
            activity.stopProcessingStatus("\u0418\u043c\u043f\u043e\u0440\u0442 Strava \u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d")
            // Statistics options are reloaded after a successful CSV upload, before the summary is
            // built.
            activity.loadStatisticsOptions(true)
            val preview = StringBuilder()
            preview.appendLine("=== STRAVA ===")
            preview.appendLine("\u0421\u0442\u0440\u043e\u043a \u0432 activities.csv: ${result.totalRows}")
            preview.appendLine("\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e \u0442\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043e\u043a: ${result.imported}")
            preview.appendLine("\u041f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u043e \u0434\u0443\u0431\u043b\u0435\u0439: ${result.skippedDuplicates}")
            preview.appendLine("\u041e\u0448\u0438\u0431\u043e\u0447\u043d\u044b\u0445 \u0441\u0442\u0440\u043e\u043a: ${result.invalidRows}")
            // Each date line is added only when the result has that date. For example, if nothing
            // was imported, both lines may be missing.
            result.earliestImportedAt?.let {
                preview.appendLine("\u0421\u0430\u043c\u0430\u044f \u0441\u0442\u0430\u0440\u0430\u044f \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043d\u0430\u044f: $it")
            }
            result.latestImportedAt?.let {
                preview.appendLine("\u0421\u0430\u043c\u0430\u044f \u043d\u043e\u0432\u0430\u044f \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043d\u0430\u044f: $it")
            }
            activity.resultView.text = preview.toString()
            // Set before the detail upload, so from here the finally block leaves the button in
            // its progress state, even if that upload throws.
            detailsStarted = true
            activity.uploadAllStravaDetailFiles(uri)
        } catch (error: Exception) {
            activity.statusView.text = UiLocalizer.ui("\u0418\u043c\u043f\u043e\u0440\u0442 Strava \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d")
            activity.resultView.text = activity.friendlyErrorMessage(error)
        } finally {
            // Runs on success and on every failure, so the pulse started at the top is always
            // stopped.
            activity.stopResultPulse()
            if (!detailsStarted) {
                activity.setButtonProgress(listOf(R.id.importStravaButton), false)
            }
        }
    }
}
