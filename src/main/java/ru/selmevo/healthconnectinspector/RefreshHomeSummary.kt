/*
 * Reloads today's daily summary and publishes it, then, when requested and an assessment revision
 * is pending, regenerates the summary on demand and publishes again.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.DailySummaryApiClient
import ru.selmevo.healthconnectinspector.sync.DailySummaryResponse

internal suspend fun MainActivity.refreshHomeSummary(
    summary: Ref.ObjectRef<DailySummaryResponse?>,
    refreshAssessment: Boolean,
    userId: Long,
    date: LocalDate,
    context: JSONObject
) {
    val refreshedOutput = DailySummaryApiClient().getLatestToday()
    // Stops without publishing if isCurrentDay rejects this user and date after the request.
    if (!HomeStateStages.isCurrentDay(userId, date)) return
    // A null response keeps the previous summary.
    summary.element = refreshedOutput ?: summary.element
    publish(context, summary, userId, date)
    if (!refreshAssessment) return

    // Without a pending assessment revision, fall back to the regular foreground refresh.
    val assessmentRevision = ExerciseProgressSync.assessmentRevision(this, userId)
    if (assessmentRevision == null) {
        maybeRefreshSummaryOnForeground()
        return
    }
    // Recorded before generating, so the attempt counts even if generation throws.
    markForegroundSummaryAttempt(userId)
    val assessedOutput = DailySummaryApiClient().generateToday(
        "on_demand",
        AnalysisTone.current(this).apiValue
    )
    if (!HomeStateStages.isCurrentDay(userId, date)) return
    // Acknowledged only after the date check passes, so a discarded result leaves the revision
    // pending.
    ExerciseProgressSync.acknowledgeAssessment(this, userId, assessmentRevision)
    summary.element = assessedOutput
    publish(context, summary, userId, date)
}
