package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.HistoryDayDetail
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout
import ru.selmevo.healthconnectinspector.sync.TrainingPlanDay

/** The selected day's planned workouts, each with its FIT download and, for plan days, deletion. */
internal fun MainActivity.renderPlannedWorkouts(day: TrainingPlanDay) {
    // The cached copy and the fresh one are often equal; the cards then stay as they are.
    if (day == lastPlannedDay) return
    lastPlannedDay = day
    val container = findViewById<LinearLayout>(R.id.plannedWorkoutsContainer)
    container.removeAllViews()
    day.workouts.forEach { workout ->
        val header = plannedWorkoutHeader(workout)
        // Opening the details page and starting from it join here with openProgramWorkout.
        header.primaryAction.visibility = View.GONE
        val fit = WorkoutHeaderAction.create(this, R.drawable.ic_plan_table, "Скачать FIT-файл")
        fit.setOnClickListener { scope.launch { downloadWorkoutFit(header, workout) } }
        header.addAction(fit)
        workout.planId?.let { planId ->
            val delete = WorkoutHeaderAction.create(this, R.drawable.ic_action_close, "Удалить план")
            delete.setOnClickListener {
                PlanDeletionDialog.show(this, planId, workout.planTitle) { onTrainingPlansChanged() }
            }
            header.addAction(delete)
        }
        val frame = PlannedWorkoutCardUi.frame(this)
        frame.addView(header)
        PlannedWorkoutCardUi.planIdentity(this, workout)?.let { frame.addView(it) }
        container.addView(frame, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }
}

/** A planned workout's header: sport art, title, time, length and intensity. */
internal fun MainActivity.plannedWorkoutHeader(workout: PlannedWorkout): CompactWorkoutHeader = CompactWorkoutHeader(
    this,
    workout.type,
    TextView(this).apply { text = workout.title },
    listOfNotNull(
        workout.durationMinutes?.let { "$it ${UiLocalizer.ui("мин")}" },
        workout.intensity.takeIf { it.isNotBlank() }?.let { localizeInternalTerms(UiLocalizer.text(this, it)) },
    ).joinToString("\n"),
    planned = true,
    time = workout.time.orEmpty(),
)

/**
 * The selected day's history. A background [refresh] with the same data as shown leaves the
 * table untouched.
 */
internal fun MainActivity.renderHistoryDayTable(detail: HistoryDayDetail, refresh: Boolean = false) {
    val fingerprint = "${detail.date}|${detail.context}|${detail.summary}"
    if (refresh && fingerprint == lastHistoryFingerprint) return
    lastHistoryFingerprint = fingerprint
    historyTableContainer.removeAllViews()
    addExpandedDaySummary(historyTableContainer, detail)
}

/**
 * A history day: with [withDayFacts] the summary and the day's measures, then one card per workout
 * with its header first.
 */
internal fun MainActivity.addExpandedDaySummary(container: LinearLayout, detail: HistoryDayDetail, withDayFacts: Boolean = true) {
    val context = detail.context
    val exercises = context.optJSONArray("exercises")
    val russian = AppLanguage.currentCode(this) == "ru"
    if (withDayFacts) {
        detail.summary?.optString("summary")?.takeIf { it.isNotBlank() && it != "null" }?.let {
            container.addView(dayText(it, 15f, R.color.brand_ink))
        }
        val recovery = context.optJSONObject("recovery")
        fun positive(json: JSONObject?, name: String) = json?.optDouble(name)?.takeIf { it.isFinite() && it > 0.0 }
        listOfNotNull(
            positive(context.optJSONObject("activity"), "steps")?.let { "${UiLocalizer.ui("Шаги")}: ${it.roundToInt()}" },
            positive(recovery, "sleepMinutes")?.let { "${UiLocalizer.ui("Сон")}: ${it.roundToInt() / 60} ${UiLocalizer.ui("ч")} ${it.roundToInt() % 60} ${UiLocalizer.ui("мин")}" },
            positive(recovery, "restingHr")?.let { "${UiLocalizer.ui("Пульс покоя")}: ${it.roundToInt()} ${UiLocalizer.ui("уд/мин")}" },
            positive(context, "weightKg")?.let { "${UiLocalizer.ui("Вес")}: ${"%.1f".format(it)} ${UiLocalizer.ui("кг")}" },
        ).forEach { container.addView(dayText(it, 14f, R.color.brand_text_secondary)) }
        if (exercises == null || exercises.length() == 0) {
            container.addView(dayText(UiLocalizer.ui("Тренировок нет"), 14f, R.color.brand_text_secondary))
        }
    }
    for (index in 0 until (exercises?.length() ?: 0)) {
        val row = exercises!!.getJSONObject(index)
        val type = SportTypeCatalog.bestType(
            listOf("user_type", "normalized_type", "exercise_type", "title")
                .map { row.optString(it).trim() }
                .filter { it.isNotBlank() && it != "null" },
        )
        val title = row.optString("user_type").takeIf { it.isNotBlank() && it != "null" }
            ?: row.optString("title").takeIf { it.isNotBlank() && it != "null" }
            ?: type
        val header = CompactWorkoutHeader(
            this,
            type,
            TextView(this).apply { text = title },
            WorkoutMetrics.lines(row, russian),
            time = WorkoutMetrics.startTime(row),
        )
        // The workout page (analysis, charts, route) opens from here once it is in the build.
        header.primaryAction.visibility = View.GONE
        container.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(header)
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) },
        )
    }
}

private fun MainActivity.dayText(value: String, size: Float, color: Int) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(getColor(color))
    setPadding(0, dp(4), 0, 0)
}
