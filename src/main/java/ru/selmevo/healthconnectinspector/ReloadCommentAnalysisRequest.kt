/*
 * Recomputes a workout's analysis after its comment is saved, using the current analysis tone, and
 * draws the text, advice card and charts into the given views. A response is dropped if the
 * signed-in user or the stored analysis version for this workout changed meanwhile, so an older
 * request cannot overwrite a newer one. On failure the text says the comment was kept, unless the
 * version has moved on.
 */
package ru.selmevo.healthconnectinspector

import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import ru.selmevo.healthconnectinspector.sync.WorkoutAnalysisApiClient

internal suspend fun reloadCommentAnalysisRequest(
    id: Long,
    activity: MainActivity,
    userId: Long?,
    version: Int?,
    resultText: TextView,
    advice: AdviceCardView,
    charts: LinearLayout,
) {
    try {
        val analysis = WorkoutAnalysisApiClient().analyze(id, AnalysisTone.current(activity).apiValue)
        // The userId and version arguments are compared with the current values; any mismatch
        // means these views belong to a newer request.
        if (AuthSession.user?.id != userId || activity.analysisVersions[id] != version) return
        // getJSONObject throws if the analysis key is missing, which sends control to the catch
        // block.
        val parsedAnalysis = analysis.getJSONObject("analysis")
        activity.renderWorkoutAnalysis(
            resultText,
            advice,
            activity.formatCompactWorkoutAnalysis(parsedAnalysis),
        )
        // Chart, heart-rate profile and route are optional, and optJSONObject yields null when
        // they are absent.
        activity.renderWorkoutAnalysisChart(
            analysis.optJSONObject("chart"),
            analysis.optJSONObject("heartRateProfile"),
            charts,
            analysis.optJSONObject("route"),
        )
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        if (error is CancellationException) throw error
        if (activity.analysisVersions[id] != version) return
        resultText.text = UiLocalizer.ui("Комментарий сохранён. Не удалось пересчитать анализ.\n") +
            activity.friendlyErrorMessage(error)
    }
}
