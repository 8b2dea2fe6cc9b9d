package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.LinearLayout
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Joins the home tab's pieces once (weight tile, offers, today's training, buttons, tile history, refresh on new data), then loads it. */
internal fun MainActivity.startHomeTab() {
    if (!homeTabBuilt) {
        homeTabBuilt = true
        findViewById<LinearLayout>(R.id.weightMetricContainer).addView(WeightCard(this), 0)
        // Offers of workouts a device recorded on its own; a saved decision reloads the home.
        findViewById<LinearLayout>(R.id.automaticWorkoutContainer).addView(AutomaticWorkoutCard(this, scope) { loadCurrentState() })
        // Today's planned workouts, programmes without a schedule and the programme carousel.
        findViewById<LinearLayout>(R.id.homeTrainingContainer).addView(
            HomeTrainingSection(this, scope, { openProgramWorkout(it) }) { updateTabSelection(R.id.historyTab, true) }
        )
        HomeNutritionDisclosure.bind(findViewById(R.id.homeCalorieBalance), findViewById(R.id.homeNutritionDisclosure))
        findViewById<View>(R.id.refreshCurrentStateButton).setOnClickListener { loadCurrentState() }
        findViewById<View>(R.id.refreshCurrentSummaryButton).setOnClickListener { generateHomeSummary("manual") }
        findViewById<View>(R.id.addCurrentStateButton).setOnClickListener { openManualEvent() }
        listOf(
            R.id.metricStepsCard to MetricIllustrations.Scene.STEPS,
            R.id.metricSleepCard to MetricIllustrations.Scene.SLEEP,
            R.id.metricDistanceCard to MetricIllustrations.Scene.DISTANCE,
            R.id.metricRhrCard to MetricIllustrations.Scene.RESTING_HEART,
            R.id.metricWorkoutCard to MetricIllustrations.Scene.WORKOUT,
        ).forEach { (card, scene) -> findViewById<View>(card).setOnClickListener { openMetricHistory(scene) } }
        observeHealthDataUpdates()
    }
    loadCurrentState()
}

/** A tile's history, 60 days a page; older pages load as the chart reaches them. */
internal fun MainActivity.openMetricHistory(scene: MetricIllustrations.Scene) {
    val account = AuthSession.user?.id ?: return
    scope.launch {
        try {
            val spec = loadMetricHistory(account, scene, LocalDate.now())
            MetricHistoryDialog.show(
                this@openMetricHistory,
                spec.copy(loadEarlier = { date -> loadMetricHistory(account, scene, date) }),
                AppLanguage.currentCode(this@openMetricHistory) == "ru"
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (AuthSession.user?.id == account) FitMeDialogBuilder(this@openMetricHistory).setMessage(UserErrors.message(error, "metric.history")).show()
        }
    }
}
