/*
 * Requests an analysis of one exercise in the current tone, then draws its charts and goal status,
 * shows the formatted text and advice, expands the header and scrolls to the result. Every UI
 * update is guarded by comparing the token with analysisVersions for the exercise, so a result or
 * error from an older request is dropped. On error, the ready mark is cleared and the text is
 * replaced by a friendly message. The finally block stops the button's progress and restores the
 * header title only while the token is still current.
 */
package ru.selmevo.healthconnectinspector

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.WorkoutAnalysisApiClient

internal suspend fun MainActivity.runWorkoutAnalysis(
    exerciseId: Long,
    strengthWorkout: Boolean,
    token: Int,
    analysisChartContainer: LinearLayout,
    exercise: JSONObject,
    analysisView: TextView,
    analysisAdvice: AdviceCardView,
    header: WorkoutDisclosureHeader,
    clickedButton: View?
) {
    try {
        try {
            val response = WorkoutAnalysisApiClient().analyze(
                exerciseId,
                AnalysisTone.current(this@runWorkoutAnalysis).apiValue
            )
            // Only the latest request for this exercise may update the UI.
            if (analysisVersions[exerciseId] != token) return
            // getJSONObject throws when the analysis key is missing, which sends control to the
            // error branch before the exercise is added to analysisReady.
            val analysis = response.getJSONObject("analysis")
            analysisReady += exerciseId
            if (strengthWorkout) {
                renderStrengthHeartRateChart(
                    response.optJSONObject("chart"),
                    response.optJSONObject("heartRateProfile"),
                    analysisChartContainer
                )
            } else {
                renderWorkoutAnalysisChart(
                    response.optJSONObject("chart"),
                    response.optJSONObject("heartRateProfile"),
                    analysisChartContainer,
                    response.optJSONObject("route"),
                    exercise
                )
            }

            WorkoutGoalStatusView.add(this@runWorkoutAnalysis, analysisChartContainer, response.optJSONArray("goalAchievements"))
            // Left-aligned text here undoes the centered layout that the error branch sets.
            analysisView.gravity = Gravity.START
            ExerciseGuide.enableLinks(analysisView)
            analysisView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            renderWorkoutAnalysis(analysisView, analysisAdvice, formatCompactWorkoutAnalysis(analysis))
            header.setExpanded(true)
            scrollToHistoryView(analysisView)
        } catch (exception: Exception) {
            // Without this check, an older request's error could overwrite a newer request's
            // output.
            if (analysisVersions[exerciseId] != token) return
            analysisReady.remove(exerciseId)
            analysisAdvice.visibility = View.GONE
            analysisView.gravity = Gravity.CENTER
            analysisView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            analysisView.text = friendlyErrorMessage(exception)
        }
    } finally {
        if (analysisVersions[exerciseId] == token) {
            setViewProgress(clickedButton!!, false)
            header.isEnabled = true
            header.setTitle(UiLocalizer.text(this@runWorkoutAnalysis, "Разбор тренировки"))
        }
    }
}
