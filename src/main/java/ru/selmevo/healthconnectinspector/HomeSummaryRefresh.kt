package ru.selmevo.healthconnectinspector

import android.content.Context
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.DailySummaryApiClient

/** Asks once a day for today's summary when the home has none yet. */
internal fun MainActivity.maybeRefreshSummaryOnForeground() {
    val user = AuthSession.user?.id ?: return
    if (homeSummary.element != null || summaryAttempts().getString("home_summary_attempt:$user", null) == LocalDate.now().toString()) return
    markForegroundSummaryAttempt(user)
    generateHomeSummary("foreground")
}

/** Remembered before the request, so a failing server is not asked again on every load that day. */
internal fun MainActivity.markForegroundSummaryAttempt(userId: Long) {
    summaryAttempts().edit().putString("home_summary_attempt:$userId", LocalDate.now().toString()).apply()
}

private fun MainActivity.summaryAttempts() = getSharedPreferences("fitme360", Context.MODE_PRIVATE)

/** A new day summary from the server's assessment, shown on the home tab; the summary button's job. */
internal fun MainActivity.generateHomeSummary(trigger: String) {
    val user = AuthSession.user?.id ?: return
    val date = LocalDate.now()
    setButtonProgress(listOf(R.id.refreshCurrentSummaryButton), true)
    scope.launch {
        try {
            val generated = DailySummaryApiClient().generateToday(analysisTone = AnalysisTone.current(this@generateHomeSummary).apiValue, requestTrigger = trigger)
            if (!HomeStateStages.isCurrentDay(user, date)) return@launch
            homeSummary.element = generated
            homeContext?.let { publish(it, homeSummary, user, date) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only a summary the user asked for reports its failure.
            if (trigger == "manual") statusView.text = friendlyErrorMessage(error) else RemoteDiagnostics.record("home.summary.failure", error)
        } finally {
            setButtonProgress(listOf(R.id.refreshCurrentSummaryButton), false)
        }
    }
}
