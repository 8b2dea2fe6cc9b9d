/*
 * Drives the statistics tab. It sets up the date inputs and the two mode toggles once, then loads
 * the sport list from a per-account cache and from StatisticsApiClient. On each build it reads the
 * period, sport and toggle flags and passes them to loadStatisticsRequest on the activity scope.
 * Replies are drawn by renderStatistics, which shows highlight cards, a bar chart, heart-rate zone
 * rows and a table. In best-results mode, renderBestResults hides those blocks and fills the table
 * area with cards. Activity fields carry state between calls: statisticsScreenInstalled,
 * statisticsOptionsUpdatedAt, statisticsRequestVersion and the two toggle flags.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.text.NumberFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.BestResultRow
import ru.selmevo.healthconnectinspector.sync.MonthlyStatistic
import ru.selmevo.healthconnectinspector.sync.StatisticsApiClient

/** Runs each time the statistics tab is shown: the screen is set up once, options and data load. */
internal fun MainActivity.showStatisticsTab() {
    // Set-up runs only on the first showing, so listeners are not attached again on later visits.
    if (!statisticsScreenInstalled) {
        statisticsScreenInstalled = true
        installStatisticsScreen()
    }
    // The call is not forced, so a recent fetch is reused under the 15-minute rule below.
    loadStatisticsOptions(false)
    // A screen already showing a summary, cards or an error keeps it until the next build.
    if (statisticsAvailable && statisticsTableContainer.childCount == 0) loadStatistics()
}

/** Fetches the sports with workouts; within 15 minutes of the last fetch only when forced. */
internal fun MainActivity.loadStatisticsOptions(force: Boolean) {
    // With no signed-in user, nothing is fetched.
    val account = AuthSession.user?.id ?: return
    val now = SystemClock.elapsedRealtime()
    // The cache holds one account's options: after a switch of account the new one is fetched.
    val cached = StatisticsOptionsCache.read(this, account)
    // Returns only when all of these hold: the call is not forced, a cached entry exists for this
    // account, and a fetch happened in this process less than 900,000 ms of elapsedRealtime ago.
    // For example, a fetch at minute 10 followed by a call at minute 24 returns, while a call at
    // minute 26 fetches again.
    if (!force && cached != null && statisticsOptionsUpdatedAt != 0L && now - statisticsOptionsUpdatedAt < 15 * 60_000L) return
    // The cached options show at once; the fetch below replaces them.
    if (statisticsOptionsUpdatedAt == 0L && cached != null) {
        statisticsAvailable = cached.available
        renderStatisticsSports(cached.sports)
    }
    // The timestamp is set before the fetch finishes, so a call made meanwhile is skipped when a
    // cached entry exists.
    statisticsOptionsUpdatedAt = now
    scope.launch { applyStatisticsOptions(account) { StatisticsApiClient().options() } }
}

/** Fills the sport spinner: all sports first, then each sport; the chosen sport stays chosen. */
internal fun MainActivity.renderStatisticsSports(sports: List<String>) {
    val spinner = findViewById<Spinner>(R.id.statisticsSportSpinner)
    // The selected sport's key, the first element of the pair, is read before the adapter is
    // replaced.
    val selected = (spinner.selectedItem as? Pair<*, *>)?.first
    val rows = listOf("all" to UiLocalizer.text(this, "Все виды спорта")) + sports.map { it to UiLocalizer.text(this, it) }
    spinner.adapter = StatisticsSportAdapter(this, rows)
    // A sport missing from the new list gives index −1, which coerceAtLeast turns into 0, the
    // all-sports row.
    spinner.setSelection(rows.indexOfFirst { it.first == selected }.coerceAtLeast(0))
}

/** Builds the summary or the best results for the chosen sport and period. */
internal fun MainActivity.loadStatistics() {
    // Both fields are parsed with the same display format they were filled with. Text in any other
    // format throws here.
    val from = LocalDate.parse(findViewById<EditText>(R.id.statisticsFromInput).text.toString(), UiDateFormat.dateFormatter)
    val to = LocalDate.parse(findViewById<EditText>(R.id.statisticsToInput).text.toString(), UiDateFormat.dateFormatter)
    // "all" is no sport filter.
    val sport = (findViewById<Spinner>(R.id.statisticsSportSpinner).selectedItem as? Pair<*, *>)?.first?.toString()?.takeIf { it != "all" }
    // Each build gets a higher version that travels with the request, so the reply to an older
    // build can be told apart from the newest one.
    statisticsRequestVersion += 1
    val version = statisticsRequestVersion
    setButtonProgress(listOf(R.id.statisticsBuildButton), true)
    scope.launch {
        // The mode and grouping flags are read now, so a toggle tapped later does not change this
        // request.
        loadStatisticsRequest(from, to, statisticsBestResultsMode, version, this@loadStatistics, AuthSession.user?.id, statisticsGroupByYear, sport)
    }
}

private fun MainActivity.installStatisticsScreen() {
    StatisticsScreenChrome.install(this) { loadStatistics() }
    val today = LocalDate.now()
    // The default period runs from the first day of the month eleven months back until today. For
    // example, on 15 June it runs from 1 July of the previous year to 15 June, which covers twelve
    // calendar months.
    listOf(R.id.statisticsFromInput to today.minusMonths(11).withDayOfMonth(1), R.id.statisticsToInput to today).forEach { (id, initial) ->
        val input = findViewById<EditText>(id)
        input.setText(initial.format(UiDateFormat.dateFormatter))
        input.setOnClickListener {
            // The picker opens at the date currently in the field and returns a 0-based month,
            // which the callback turns into LocalDate's 1-based month.
            val current = LocalDate.parse(input.text.toString(), UiDateFormat.dateFormatter)
            FitMeDatePickerDialog(this, { _, year, month, day ->
                input.setText(LocalDate.of(year, month + 1, day).format(UiDateFormat.dateFormatter))
            }, current.year, current.monthValue - 1, current.dayOfMonth).show()
        }
    }
    findViewById<View>(R.id.statisticsBuildButton).setOnClickListener { loadStatistics() }
    // Each toggle moves the selection background to the tapped half and rebuilds.
    fun toggle(first: Int, second: Int, apply: (Boolean) -> Unit) {
        val buttons = listOf(findViewById<TextView>(first), findViewById<TextView>(second))
        buttons.forEachIndexed { index, button ->
            button.setOnClickListener {
                // Only the tapped button gets the selection background. Index 1, the second
                // button, passes true, so best results and yearly grouping are the second halves.
                buttons.forEach { it.background = if (it === button) getDrawable(R.drawable.bg_statistics_selection) else null }
                apply(index == 1)
                loadStatistics()
            }
        }
    }
    toggle(R.id.statisticsSummaryModeButton, R.id.statisticsBestModeButton) { statisticsBestResultsMode = it }
    toggle(R.id.statisticsGroupMonthButton, R.id.statisticsGroupYearButton) { statisticsGroupByYear = it }
}

/** Summary: highlight cards, a bar per month or year, the heart-rate zones and the table. */
internal fun MainActivity.renderStatistics(
    months: List<MonthlyStatistic>,
    total: MonthlyStatistic,
    groupByYear: Boolean,
    heartRateProfile: JSONObject?,
    from: LocalDate,
    to: LocalDate,
) {
    // Summary mode shows the highlight and dynamics blocks that best-results mode hides.
    val highlights = findViewById<LinearLayout>(R.id.statisticsHighlights)
    highlights.visibility = View.VISIBLE
    findViewById<View>(R.id.statisticsDynamics).visibility = View.VISIBLE
    StatisticsHighlights.render(highlights, total, annual = groupByYear)
    val locale = AppLanguage.locale(AppLanguage.currentCode(this))
    // The format allows one fraction digit and no grouping, so 1234.56 prints as 1234.6 with the
    // locale's decimal separator.
    val numbers = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 1; isGroupingUsed = false }
    // Monthly buckets are parsed as year-month and shown as a short month name with the year. A
    // bucket that fails to parse, and any yearly bucket, is shown as it is.
    fun label(bucket: String) = if (groupByYear) bucket else
        runCatching { YearMonth.parse(bucket).format(DateTimeFormatter.ofPattern("LLL yyyy", locale)) }.getOrDefault(bucket)
    fun text(value: String, size: Float, weight: Int = 400, color: Int = getColor(R.color.brand_ink)) = TextView(this).apply {
        text = value; textSize = size; includeFontPadding = false; setTextColor(color)
        AppTypography.applyTypeface(this, weight)
    }

    statisticsChartContainer.removeAllViews()
    // Distance where the sport has any; workout counts otherwise (strength has no distance).
    val byDistance = months.any { it.distanceKm > 0 }
    val metric = if (byDistance) ChartMetric.DISTANCE else ChartMetric.WORKOUTS
    val values = months.map { if (byDistance) it.distanceKm else it.workoutCount.toDouble() }
    // Bars are scaled against the largest value. When every value is zero or there are no months,
    // 1.0 avoids dividing by zero.
    val highest = values.maxOrNull()?.takeIf { it > 0 } ?: 1.0
    val bars = LinearLayout(this).apply { gravity = Gravity.BOTTOM }
    months.forEachIndexed { index, month ->
        bars.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            addView(text(numbers.format(values[index]), 11f, color = getColor(R.color.chart_label)))
            // A bar is 120dp × value / highest tall; for example, 30 km against a 60 km peak gives
            // 60dp. Any nonzero value gets at least 2dp so it stays visible, and zero gets no
            // height.
            addView(View(this@renderStatistics).apply {
                background = StandardUi.shape(this@renderStatistics, metric.color, 4, top = true, bottom = false)
            }, LinearLayout.LayoutParams(dp(20), (dp(120) * values[index] / highest).toInt().coerceAtLeast(if (values[index] > 0) dp(2) else 0)).apply {
                topMargin = dp(2)
            })
            addView(text(label(month.month), 11f, color = getColor(R.color.chart_label)).apply { gravity = Gravity.CENTER })
        }, LinearLayout.LayoutParams(dp(52), -2))
    }
    statisticsChartContainer.addView(text(UiLocalizer.text(this, metric.title) +
        if (metric.unit.isNotEmpty()) ", ${UiLocalizer.text(this, metric.unit)}" else "", 13f, color = getColor(R.color.brand_text_secondary)))
    // Each column is 52dp wide, so a long run of months can be wider than the screen and scrolls
    // sideways.
    statisticsChartContainer.addView(HorizontalScrollView(this).apply { addView(bars) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

    // Heart-rate profile: time in each zone as a share of all time with a pulse.
    val zones = heartRateProfile?.optJSONArray("zones")
    // With no zones array the range is empty, so the !! is reached only when zones is present.
    val zoneSeconds = (0 until (zones?.length() ?: 0)).map { zones!!.getJSONObject(it) }
    val allSeconds = zoneSeconds.sumOf { it.optDouble("seconds", 0.0) }
    // Zone rows appear only when some pulse time was recorded, which also avoids dividing by zero.
    if (allSeconds > 0) {
        // The colours cycle by index when there are more than five zones.
        val colours = listOf("#8AC7FF", "#4FB286", "#F2C14E", "#F28C38", "#D64545")
        statisticsChartContainer.addView(text(UiLocalizer.text(this, "Пульс"), 17f, 700), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        zoneSeconds.forEachIndexed { index, zone ->
            val share = zone.optDouble("seconds", 0.0) / allSeconds
            statisticsChartContainer.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(text(UiLocalizer.format(this@renderStatistics, "Зона {0}", zone.optInt("zone", index + 1)) +
                    " · ${zone.optInt("minBpm")}–${zone.optInt("maxBpm")}", 12f), LinearLayout.LayoutParams(dp(120), -2))
                // The coloured bar and the empty spacer split the row by the weights share and 1 −
                // share. Each weight is at least 0.001, so a zero share still lays out.
                addView(View(this@renderStatistics).apply {
                    background = StandardUi.shape(this@renderStatistics, Color.parseColor(colours[index % colours.size]), 4)
                }, LinearLayout.LayoutParams(0, dp(12), share.toFloat().coerceAtLeast(0.001f)))
                addView(View(this@renderStatistics), LinearLayout.LayoutParams(0, dp(12), (1 - share).toFloat().coerceAtLeast(0.001f)))
                addView(text("${Math.round(share * 100)}%", 12f, 600).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(dp(44), -2))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        }
    }

    statisticsTableContainer.removeAllViews()
    statisticsTableContainer.background = StandardUi.shape(this, Color.WHITE, 8, true)
    statisticsTableContainer.setPadding(dp(8), dp(6), dp(8), dp(6))
    // The first cell is wider (weight 1.6 against 1) and starts at the left; the other cells align
    // to the right.
    fun row(cells: List<String>, weight: Int) = statisticsTableContainer.addView(LinearLayout(this).apply {
        setPadding(0, dp(6), 0, dp(6))
        cells.forEachIndexed { index, cell ->
            addView(text(cell, 12f, weight).apply { gravity = if (index == 0) Gravity.START else Gravity.END },
                LinearLayout.LayoutParams(0, -2, if (index == 0) 1.6f else 1f))
        }
    })
    // The header row is drawn bold. The total row is appended after the months, has index
    // months.size and is also bold. A missing heart rate or pace shows as a dash.
    row(listOf(if (groupByYear) "Год" else "Месяц", "Трен.", "Км", "Часы", "Ср. пульс", "Темп").map { UiLocalizer.text(this, it) }, 700)
    (months.map { label(it.month) to it } + (UiLocalizer.text(this, total.month) to total)).forEachIndexed { index, (name, item) ->
        row(listOf(
            name,
            item.workoutCount.toString(),
            numbers.format(item.distanceKm),
            numbers.format(item.durationHours),
            item.averageHeartRate?.toString() ?: "—",
            item.averagePaceSecondsPerKm?.let { StatisticsPace.format(it.toDouble()) } ?: "—",
        ), if (index == months.size) 700 else 400)
    }
}

/** Best results: one card per distance, period best beside the all-time best. */
internal fun MainActivity.renderBestResults(rows: List<BestResultRow>, from: LocalDate, to: LocalDate) {
    // Best-results mode empties and hides the highlights, hides the dynamics block and clears the
    // chart. The cards go into the table container.
    findViewById<LinearLayout>(R.id.statisticsHighlights).apply { removeAllViews(); visibility = View.GONE }
    findViewById<View>(R.id.statisticsDynamics).visibility = View.GONE
    statisticsChartContainer.removeAllViews()
    // Opening a workout needs both an account and an exercise id. The day passed is the first ten
    // characters of performedAt.
    BestResultCards.render(statisticsTableContainer, rows, from, to, onOpenWorkout = { result ->
        val account = AuthSession.user?.id
        val exerciseId = result.exerciseId
        // The result's date may be another day than its workout's local one: the exact workout is looked for.
        if (account != null && exerciseId != null) openCompletedWorkoutPage(result.performedAt.take(10), account, exerciseId)
    }, onExclude = { distance, result ->
        BestResultExclusionDialog.show(this, distance, result) {
            val account = AuthSession.user?.id
            val exerciseId = result.exerciseId
            // The in-flight flag lets only one exclusion run at a time. The exclusion is started
            // with the current request version.
            if (account != null && exerciseId != null && !bestResultExclusionInFlight) {
                bestResultExclusionInFlight = true
                setButtonProgress(listOf(R.id.statisticsBuildButton), true)
                scope.launch { runBestResultExclusion(account, statisticsRequestVersion, exerciseId, distance) }
            }
        }
    })
}
