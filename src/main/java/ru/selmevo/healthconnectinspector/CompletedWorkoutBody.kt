package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import java.time.LocalDate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The page of one completed workout under its [header]: results, plan link, charts and route,
 * analysis and rating, with rename, comment, rating and delete as the header's actions. The body
 * starts hidden; a tap on the header loads the visuals (once, again after a failure) and calls
 * [open], which shows header and body as the full page. [remove] runs once deletion is confirmed.
 */
internal fun MainActivity.completedWorkoutBody(header: CompactWorkoutHeader, exercise: JSONObject, open: (LinearLayout) -> Unit, remove: () -> Unit): LinearLayout {
    val id = exercise.optLong("id")
    val user = AuthSession.user
    val russian = AppLanguage.currentCode(this) == "ru"
    val strength = header.usesApprovedCompletedStrengthHero
    val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }

    // WorkoutMetrics' lines are "Label: value", the grid's pairs.
    val results = WorkoutMetrics.lines(exercise, russian).lines().filter { ": " in it }
        .map { it.substringBefore(": ") to it.substringAfter(": ") }
    body.addView(WorkoutResultGrid.create(this, results), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    exercise.optJSONArray("plan_links")?.takeIf { it.length() > 0 }?.let { links ->
        body.addView(WorkoutPlanLinkView.create(this, links, exercise), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }

    val charts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    body.addView(charts, LinearLayout.LayoutParams(-1, -2))

    val analysisHeader = WorkoutDisclosureHeader(this, R.drawable.ic_detail_sparkles, UiLocalizer.text(this, "Разбор тренировки"))
    val analysisView = WorkoutAnalysisTextView(this).apply { textSize = 14f; setTextColor(getColor(R.color.brand_ink)); visibility = View.GONE }
    val advice = AdviceCardView(this).apply { visibility = View.GONE }
    body.addView(analysisHeader, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    body.addView(analysisView)
    body.addView(advice, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
    analysisHeader.setOnClickListener {
        if (user == null || !analysisHeader.isEnabled) return@setOnClickListener
        // Each request gets a new token, so only the latest one may write the result.
        val token = (analysisVersions[id] ?: 0) + 1
        analysisVersions[id] = token
        analysisHeader.setTitle(UiLocalizer.text(this, "Анализируем тренировку…"))
        setViewProgress(analysisHeader, true)
        scope.launch { runWorkoutAnalysis(id, strength, token, charts, exercise, analysisView, advice, analysisHeader, analysisHeader) }
    }

    if (user != null) {
        val date = runCatching { LocalDate.parse(exercise.optString("local_started_at").take(10)) }.getOrElse { LocalDate.now() }
        val feedback = WorkoutFeedbackCard(this, user.id, id.toString(), date) { }
        body.addView(feedback, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        header.addAction(WorkoutHeaderAction.create(this, R.drawable.ic_edit_workout, "Изменить название").apply {
            setOnClickListener { openWorkoutNameEditor(id, exercise, header) }
        })
        header.addAction(WorkoutHeaderAction.create(this, R.drawable.ic_workout_comment, "Комментарий к тренировке").apply {
            setOnClickListener {
                WorkoutCommentDialog.open(this@completedWorkoutBody, id) {
                    // The analysis on screen is redone with the comment, if there is one.
                    if (id !in analysisReady) return@open
                    val token = (analysisVersions[id] ?: 0) + 1
                    analysisVersions[id] = token
                    scope.launch { reloadCommentAnalysisRequest(id, this@completedWorkoutBody, user.id, token, analysisView, advice, charts) }
                }
            }
        })
        header.addAction(feedback.editButton)
        header.addAction(WorkoutHeaderAction.create(this, R.drawable.ic_action_close, "Удалить тренировку").apply {
            setOnClickListener { WorkoutDeleteDialog.show(this@completedWorkoutBody, remove) }
        })
    }

    val visualsRequested = Ref.BooleanRef()
    header.setOnClickListener {
        if (!visualsRequested.element) {
            visualsRequested.element = true
            scope.launch { loadExpandedVisuals(id, user?.id, strength, charts, exercise, visualsRequested) }
        }
        open(body)
    }
    return body
}

/** The rename dialog: the current own name to edit; saving a blank one clears it. */
private fun MainActivity.openWorkoutNameEditor(id: Long, exercise: JSONObject, header: CompactWorkoutHeader) {
    val input = EditText(this).apply {
        setText(exercise.optString("user_type").takeIf { it.isNotBlank() && it != "null" }.orEmpty())
        hint = workoutDisplayType(exercise)
        isSingleLine = true
    }
    val dialog = FitMeDialogBuilder(this)
        .setTitle(UiLocalizer.text(this, "Название тренировки"))
        .setView(LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(input, LinearLayout.LayoutParams(-1, -2)) })
        .setPositiveButton(UiLocalizer.text(this, "Сохранить"), null)
        .create()
    val scrollBeforeEditing = rootScroll.scrollY
    dialog.show()
    // The button is taken over so the dialog stays open until the server has the name.
    val save: Button = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
    save.setOnClickListener {
        save.isEnabled = false
        scope.launch { saveWorkoutName(id, input.text.toString().trim(), exercise, header.title, false, dialog, input, save, scrollBeforeEditing) }
    }
}
