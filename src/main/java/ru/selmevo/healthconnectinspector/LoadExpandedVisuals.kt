/*
 * Fetches the chart, heart rate profile, route and goal achievements for one exercise from the
 * workout analysis API and draws them into the given container. Strength workouts get only the
 * heart rate chart, while other workouts also pass the route and the exercise JSON to the chart
 * renderer. On any failure other than cancellation, the container is cleared, a centered error
 * message is shown in its place, and the caller's requested flag is reset to false.
 */
package ru.selmevo.healthconnectinspector

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.WorkoutAnalysisApiClient

internal suspend fun MainActivity.loadExpandedVisuals(
    exerciseId: Long,
    visualUserId: Long?,
    strengthWorkout: Boolean,
    analysisChartContainer: LinearLayout,
    exercise: JSONObject,
    visualsRequested: Ref.BooleanRef
) {
    try {
        val response = WorkoutAnalysisApiClient().visuals(exerciseId)
        // The signed-in user changed while loading; drop the result.
        if (AuthSession.user?.id != visualUserId) return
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
        WorkoutGoalStatusView.add(this, analysisChartContainer, response.optJSONArray("goalAchievements"))
        // The tag marks the container as holding loaded visuals; it is only set after the charts
        // and goals have been added.
        analysisChartContainer.tag = "workout-visuals-loaded"
    } catch (cancelled: CancellationException) {
        // Rethrowing keeps a cancelled load from being shown as an error and leaves the requested
        // flag unchanged.
        throw cancelled
    } catch (error: Exception) {
        // Resets the shared flag so it no longer records these visuals as requested.
        visualsRequested.element = false
        analysisChartContainer.removeAllViews()
        analysisChartContainer.addView(
            TextView(this).apply {
                text = UiLocalizer.text(this@loadExpandedVisuals, "Не удалось загрузить графики и маршрут")
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(0xFF4D527D.toInt())
                setPadding(dp(8), dp(14), dp(8), dp(14))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        Disclosure.show(analysisChartContainer, true, false)
    }
}
