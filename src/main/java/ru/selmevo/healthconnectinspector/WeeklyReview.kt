/*
 * Shows a collapsible card summarising one week of training: plan completion, workout count,
 * sleep, recovery and load averages, and averages of stored workout feedback. toggle opens or
 * closes the card, and opening it calls refresh. refresh first shows the cached report or a
 * loading text, then fetches history and planned days in a coroutine, builds a text report, caches
 * it and passes it to renderReport. renderReport turns each report line into a label and, where
 * WeeklyReviewMath.gauge finds a percent, a progress bar. The busy flag and the signed-in user
 * check keep fetches from overlapping and from showing another account's data.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient

class WeeklyReview(
    context: Context,
    private val user: Long,
    private val scope: CoroutineScope
) : LinearLayout(context) {

    /**
     * The card starts hidden, and tapping it reloads the report (see init).
     */
    private val body = LinearLayout(context).apply {
        orientation = VERTICAL
        visibility = GONE
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#F3F8FA"))
            cornerRadius = dp(14).toFloat()
            // coerceAtLeast keeps the border at least one pixel wide when a density below 1 would
            // truncate dp(1) to 0.
            setStroke(dp(1).coerceAtLeast(1), Color.parseColor("#D5E4EA"))
        }
    }
    /**
     * Set by refresh before a fetch and cleared in its finally block, so a second tap or toggle
     * during a fetch does nothing.
     */
    private var busy = false

    init {
        orientation = VERTICAL
        addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        body.setOnClickListener { refresh() }
    }

    private fun t(key: String): String = ProgressStrings.text(context, key)

    /**
     * Truncates rather than rounds: at density 2.75, dp(12) gives 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun renderReport(report: String) {
        body.removeAllViews()
        // Blank lines are skipped. A line for which gauge gives a percent shows only the text
        // before its first colon and keeps the full line as the bar's content description.
        report.lineSequence().filter(String::isNotBlank).forEach { line ->
            val percent = WeeklyReviewMath.gauge(line)
            val label = TextView(context).apply {
                text = if (percent == null) line else line.substringBefore(':')
                textSize = 14f
                setTextColor(Color.parseColor("#203852"))
            }
            body.addView(label, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
            if (percent != null) {
                body.addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    progress = percent
                    progressTintList = ColorStateList.valueOf(Color.parseColor("#8BC9BB"))
                    progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#DFE9ED"))
                    contentDescription = line
                }, LinearLayout.LayoutParams(MATCH_PARENT, dp(12)).apply {
                    topMargin = dp(4)
                    bottomMargin = dp(6)
                })
            }
        }
    }

    fun toggle() {
        Disclosure.show(body, !Disclosure.isExpanded(body))
        // Refreshes only when the toggle has just opened the card.
        if (Disclosure.isExpanded(body)) refresh()
    }

    private fun average(key: String, values: List<Double>, unit: String = ""): String {
        val mean = WeeklyReviewMath.mean(values)
        // When mean gives null, a dash is shown instead of a number. For example, values [7.5,
        // 8.0] with unit " h" become "7.8 h (2 days)".
        val value = mean?.let { "%.1f%s".format(Locale.forLanguageTag(AppLanguage.currentCode(context)), it, unit) } ?: "—"
        return "${t(key)}: $value (${values.size} ${t("days")})"
    }

    private fun refresh() {
        // Returns early during a running fetch or when the signed-in user is not the one this view
        // was built for.
        if (busy || AuthSession.user?.id != user) return
        busy = true
        val today = LocalDate.now()
        val (weekStart, weekEnd) = WeeklyReviewMath.previousWeek(today)
        val preferences = context.getSharedPreferences("weekly_reviews", Context.MODE_PRIVATE)
        // Reports are cached per user, language and week start.
        val cacheKey = "$user:${AppLanguage.currentCode(context)}:$weekStart"
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yy")
        // Rewrites any ISO-dated range in the cached text into the dd.MM.yy form that fresh
        // reports use.
        val previous = preferences
            .getString(cacheKey, null)
            ?.replace(
                "$weekStart — $weekEnd",
                "${weekStart.format(formatter)} — ${weekEnd.format(formatter)}"
            )
        // Shows stale or placeholder content at once, before the network calls finish.
        renderReport(previous ?: t("loading"))
        scope.launch {
            try {
                // Of the last 14 days, keeps only those dated inside the inclusive week range.
                // Dates that fail to parse are dropped instead of throwing.
                val history = HistoryApiClient().recentDays(14).filter {
                    runCatching { LocalDate.parse(it.date) in weekStart..weekEnd }.getOrDefault(false)
                }
                val plannedDays = TrainingPlanApiClient().plannedDates(
                    weekStart.toString(),
                    weekEnd.toString()
                )
                // If the account changed during the fetch, nothing is cached or rendered, but
                // finally still clears busy.
                if (AuthSession.user?.id != user) return@launch
                // This is true only when every planned day carries both review counts. It is also
                // true for an empty list, which gives 0 planned and 0 completed.
                val executionPlanCounts = plannedDays.all { day ->
                    day.reviewRemainingCount != null && day.reviewCompletedCount != null
                }
                // Days with (remaining 2, completed 3) and (1, 0) give 6 planned and 3 completed.
                // Without full review counts, the completed number stays null.
                val plannedItems = if (executionPlanCounts) {
                    plannedDays.sumOf { day ->
                        (day.reviewRemainingCount ?: 0) + (day.reviewCompletedCount ?: 0)
                    }
                } else {
                    plannedDays.sumOf { day -> day.workoutCount + (day.completedPlanCount ?: 0) }
                }
                val completedItems = if (executionPlanCounts) {
                    plannedDays.sumOf { day -> day.reviewCompletedCount ?: 0 }
                } else {
                    null
                }
                val feedback = WorkoutFeedbackStore.between(context, user, weekStart, weekEnd)
                val report = buildString {
                    val fmt = DateTimeFormatter.ofPattern("dd.MM.yy")
                    appendLine("${weekStart.format(fmt)} — ${weekEnd.format(fmt)}")
                    // When completion gives null, the summary reads "noPlan" if nothing was
                    // planned, or "unmatched" otherwise.
                    val plannedSummary = WeeklyReviewMath.completion(plannedItems, completedItems)
                        ?.let { "$it% · $completedItems/$plannedItems" }
                        ?: t(if (plannedItems == 0) "noPlan" else "unmatched")
                    appendLine("${t("plan")}: $plannedSummary")
                    appendLine("${t("workouts")}: ${history.sumOf { it.exerciseCount }}")
                    // Days with no sleep or zero sleep are dropped, and minutes become hours: 450
                    // becomes 7.5.
                    appendLine(average("sleep", history.mapNotNull { it.sleepMinutes?.takeIf { minutes -> minutes > 0.0 }?.div(60) }, " ${UiLocalizer.text(context, "ч")}"))
                    appendLine(average("recovery", history.mapNotNull { it.recoveryScore?.toDouble() }, "/10"))
                    appendLine(average("load", history.mapNotNull { it.overallLoad?.toDouble() }, "/10"))
                    appendLine("${t("rated")}: ${feedback.size}")
                    listOf("effort", "discomfort", "fatigue", "execution").forEach { key ->
                        WeeklyReviewMath.mean(feedback.filter { it.has(key) }.map { it.getDouble(key) })?.let { value ->
                            appendLine("${t(key).substringBefore(':')}: ${"%.1f/10".format(Locale.getDefault(), value)}")
                        }
                    }
                    if (feedback.none { it.has("execution") }) appendLine(t("unknownQuality"))
                    appendLine(t("weeklyNote"))
                }
                // Only a fully built report is cached, under the per-user, per-language, per-week
                // key.
                preferences.edit()
                    .putString(cacheKey, report)
                    .apply()
                renderReport(report)
            } catch (error: CancellationException) {
                // Rethrowing keeps coroutine cancellation working instead of showing the retry
                // text.
                throw error
            } catch (_: Exception) {
                // On failure, the earlier report stays visible, followed by a blank line and the
                // retry prompt.
                renderReport(previous?.let { "$it\n\n" }.orEmpty() + t("retry"))
            } finally {
                busy = false
            }
        }
    }
}
