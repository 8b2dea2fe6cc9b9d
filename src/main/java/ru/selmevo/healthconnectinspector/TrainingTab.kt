/*
 * Drives the training tab: a month calendar with previous, next and today navigation, lookup of a
 * typed dd.MM.yyyy date, a month dialog of workouts, the plan form and the weekly review.
 * startTrainingTab attaches listeners and views once, guarded by trainingTabStarted, and on every
 * call resets to the current month with today selected. Each calendar render takes a new
 * historyCalendarRenderGeneration, so a newer render supersedes an older one. Each opened day
 * takes a new calendarDayRequest for its loader. The pulse and header helpers serve those loads.
 */
package ru.selmevo.healthconnectinspector

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.OfflineTrainingCache

/** Wires the training tab once and shows the current month with today opened. */
internal fun MainActivity.startTrainingTab() {
    // With nobody signed in nothing is wired, so the first call with a user does the wiring.
    val user = AuthSession.user ?: return
    // The flag keeps listeners and added views, such as the baseline form and weekly review, from
    // being attached twice when the tab opens again; the month reset below still runs every time.
    if (!trainingTabStarted) {
        trainingTabStarted = true
        TrainingPageChrome.apply(this)
        TrainingPageChrome.legend(findViewById(R.id.historyCalendarLegend))
        findViewById<View>(R.id.historyPrevMonthButton).setOnClickListener {
            // A first-of-month date stays on day 1 after minusMonths or plusMonths, so the month
            // key keeps its form.
            historyCalendarMonth = historyCalendarMonth.minusMonths(1)
            renderInlineHistoryCalendar(historyCalendarMonth)
        }
        findViewById<View>(R.id.historyNextMonthButton).setOnClickListener {
            historyCalendarMonth = historyCalendarMonth.plusMonths(1)
            renderInlineHistoryCalendar(historyCalendarMonth)
        }
        findViewById<View>(R.id.historyTodayButton).setOnClickListener {
            // Same as a fresh start: current month, today selected.
            historyCalendarMonth = LocalDate.now().withDayOfMonth(1)
            renderInlineHistoryCalendar(historyCalendarMonth, selectToday = true)
        }
        findViewById<View>(R.id.openHistoryDayButton).setOnClickListener { openHistoryDay() }
        findViewById<View>(R.id.historyCalendarButton).setOnClickListener { showWorkoutCalendarDialog() }
        findViewById<View>(R.id.adjustPlanLink).setOnClickListener { offerPlanAdjustment() }
        val planBody = findViewById<LinearLayout>(R.id.trainingPlanBody)
        findViewById<View>(R.id.trainingGoalBanner).setOnClickListener {
            // The goal banner toggles the plan form open or closed.
            Disclosure.show(planBody, !Disclosure.isExpanded(planBody))
        }
        // The starting-fitness form sits in the plan form; decorate places it under the goal.
        planBody.addView(TrainingBaselineForm(this, user.id))
        PlanCreationLayout.decorate(this, planBody)
        findViewById<View>(R.id.generateTrainingPlanButton).setOnClickListener { generateTrainingPlan() }
        // Added to historyTab after the calendar's views, so the review sits at the end of the
        // tab.
        addWeeklyReview(user.id)
    }
    // Runs on every call, so reopening the tab returns to the current month even after navigation.
    historyCalendarMonth = LocalDate.now().withDayOfMonth(1)
    renderInlineHistoryCalendar(historyCalendarMonth, selectToday = true)
    loadActiveTrainingPlanSummary()
}

/**
 * Draws [month] in whole Monday–Sunday weeks; a newer render supersedes any still loading.
 */
internal fun MainActivity.renderInlineHistoryCalendar(month: LocalDate, selectToday: Boolean = false) {
    val first = month.withDayOfMonth(1)
    val last = first.withDayOfMonth(first.lengthOfMonth())
    // Pads the last week out to Sunday: dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so
    // a month ending on a Wednesday gains 4 days and one ending on a Sunday gains none.
    val visibleEnd = last.plusDays(7L - last.dayOfWeek.value)
    // Bumped before the launch so an older render still in flight can tell it has been superseded.
    val generation = ++historyCalendarRenderGeneration
    val locale = Locale.forLanguageTag(AppLanguage.currentCode(this))
    findViewById<TextView>(R.id.historyCalendarTitle).text =
        first.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale)).replaceFirstChar { it.titlecase(locale) }
    // Prev and next show progress here; turning it off is left to the render.
    setButtonProgress(listOf(R.id.historyPrevMonthButton, R.id.historyNextMonthButton), true)
    val render = InlineHistoryCalendarRender(
        first,
        visibleEnd,
        this,
        generation,
        (visibleEnd.toEpochDay() - first.toEpochDay() + 1).toInt(),
        selectToday,
        dp(58),
    )
    scope.launch { render.render() }
}

/** The weekday row above the days, Monday first. */
internal fun MainActivity.drawInlineHistoryHeaders() {
    val locale = Locale.forLanguageTag(AppLanguage.currentCode(this))
    // DayOfWeek.entries runs Monday to Sunday, matching the grid's Monday-first columns.
    java.time.DayOfWeek.entries.forEach { day ->
        historyCalendarGrid.addView(TextView(this).apply {
            text = day.getDisplayName(TextStyle.SHORT_STANDALONE, locale).replaceFirstChar { it.titlecase(locale) }
            textSize = 11f
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.brand_text_secondary))
        }, GridLayout.LayoutParams().apply {
            // Zero width with weight 1 shares the row evenly among the seven headers.
            width = 0
            height = dp(24)
            columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        })
    }
}

/** A short weather sign for a calendar day; rain likely enough shows as rain. */
internal fun MainActivity.weatherCalendarSymbol(conditions: String, precipitationPercent: Int): String {
    val value = conditions.lowercase()
    // Order decides overlaps: thunder beats snow and rain, and a precipitation chance of 60 or
    // more shows rain even for fair text, so ("partly cloudy", 70) gives ☂ and ("partly cloudy",
    // 59) gives ⛅.
    return when {
        "thunder" in value || "storm" in value -> "⛈"
        "snow" in value || "sleet" in value -> "❄"
        "rain" in value || "drizzle" in value || "shower" in value || precipitationPercent >= 60 -> "☂"
        "fog" in value || "mist" in value -> "🌫"
        "partly" in value -> "⛅"
        "cloud" in value || "overcast" in value -> "☁"
        else -> "☀"
    }
}

/**
 * Empties the day's history rows and planned workouts before another day is shown.
 */
internal fun MainActivity.clearHistoryTable() {
    historyTableContainer.removeAllViews()
    findViewById<LinearLayout>(R.id.plannedWorkoutsContainer).removeAllViews()
}

internal fun MainActivity.updateTrainingDayHeading(isoDate: String) {
    // Text that is not an ISO date is shown as given.
    val date = runCatching { LocalDate.parse(isoDate) }.getOrNull()
    val locale = Locale.forLanguageTag(AppLanguage.currentCode(this))
    findViewById<TextView>(R.id.trainingSelectedDay).text = when (date) {
        null -> isoDate
        // Today reads as the localized "Сегодня" plus day and month; other days show weekday, day
        // and month, capitalized for the locale.
        LocalDate.now() -> UiLocalizer.ui("Сегодня") + ", " + date.format(DateTimeFormatter.ofPattern("d MMMM", locale))
        else -> date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", locale)).replaceFirstChar { it.titlecase(locale) }
    }
}

/** Opens the day typed into historyDateInput: its month in the calendar, then its details. */
internal fun MainActivity.openHistoryDay() {
    val date = runCatching {
        LocalDate.parse(historyDateInput.text.toString().trim(), DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }.getOrNull()
    // A bad date leaves the current selection, calendar and table untouched.
    if (date == null) {
        historyDateInput.error = UiLocalizer.ui("Введите дату в формате дд.мм.гггг")
        return
    }
    // Only a different day clears the table and forgets the last fingerprint and planned day;
    // reopening the same day keeps what is shown.
    if (selectedCalendarDate != date) {
        clearHistoryTable()
        lastHistoryFingerprint = null
        lastPlannedDay = null
    }
    selectedCalendarDate = date
    updateTrainingDayHeading(date.toString())
    historyCalendarMonth = date.withDayOfMonth(1)
    renderInlineHistoryCalendar(historyCalendarMonth)
    val button = findViewById<View>(R.id.openHistoryDayButton)
    setViewProgress(button, true)
    // Each open takes a new request number, passed to the loader with the day's cached history.
    val requestId = ++calendarDayRequest
    // The offline copy is read before the launch, on the calling thread.
    val cachedHistory = OfflineTrainingCache.loadHistoryDay(this, date.toString())
    scope.launch { loadCalendarCell(date, requestId, cachedHistory, button) }
}

/** The month dialog of completed workouts; a day tap opens that day. */
internal fun MainActivity.showWorkoutCalendarDialog() {
    // An empty or unparsable input falls back to the current month.
    val shown = runCatching {
        LocalDate.parse(historyDateInput.text.toString().trim(), DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }.getOrNull() ?: LocalDate.now()
    val month = shown.withDayOfMonth(1)
    val grid = GridLayout(this).apply { columnCount = 7 }
    val legend = TextView(this).apply {
        text = UiLocalizer.ui("Дни с тренировками выделены")
        textSize = 12f
        setTextColor(getColor(R.color.brand_text_secondary))
    }
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        addView(TextView(this@showWorkoutCalendarDialog).apply {
            text = month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag(AppLanguage.currentCode(context))))
            textSize = 18f
            setTextColor(getColor(R.color.brand_ink))
        })
        addView(grid, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        addView(legend, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }
    val dialog: Dialog = FitMeDialogBuilder(this).setView(root).create()
    dialog.show()
    // The dialog is on screen before its grid is filled in the background.
    scope.launch { fillWorkoutCalendar(month, grid, legend, dialog) }
}

/** Reloads the selected day's plan and history in the background, e.g. after a workout changed. */
internal fun MainActivity.refreshSelectedCalendarDay() {
    // Nothing reloads until a day has been selected and a user is signed in.
    val date = selectedCalendarDate ?: return
    val account = AuthSession.user?.id ?: return
    // The current calendarDayRequest is passed as it stands; unlike openHistoryDay, no new number
    // is taken.
    scope.refreshSelectedCalendarDayJobs(date, account, this, calendarDayRequest)
}

/** The status line breathes while a day loads. */
internal fun MainActivity.startResultPulse() {
    // Any running pulse is cancelled first, so only one animator drives the alpha.
    resultPulse?.cancel()
    resultPulse = ObjectAnimator.ofFloat(statusView, View.ALPHA, 1f, 0.45f).apply {
        duration = 700
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
        // 700 ms each way with reverse repeat: alpha goes 1, 0.45, 1 every 1.4 s until stopped.
        start()
    }
}

internal fun MainActivity.stopResultPulse() {
    resultPulse?.cancel()
    resultPulse = null
    // Cancelling leaves the alpha wherever the animation stopped, so it is set back to fully
    // opaque.
    statusView.alpha = 1f
}

private fun MainActivity.addWeeklyReview(user: Long) {
    val review = WeeklyReview(this, user, scope)
    val tab = findViewById<LinearLayout>(R.id.historyTab)
    // The bold title doubles as the toggle that opens and closes the review below it.
    tab.addView(TextView(this).apply {
        text = UiLocalizer.ui("Итоги прошлой недели")
        textSize = 16f
        setTextColor(getColor(R.color.brand_ink))
        AppTypography.applyTypeface(this, 700)
        setPadding(0, dp(16), 0, dp(4))
        isClickable = true
        isFocusable = true
        setOnClickListener { review.toggle() }
    })
    tab.addView(review)
}
