/*
 * Builds and shows a modal dialog that charts one metric's history inside a movable date window,
 * with an optional series switcher, calorie and macro modes, a tap-to-inspect legend and on-demand
 * loading of older data. show() builds the whole view tree once and keeps all mutable state in
 * local variables captured by three lambdas: render, renderSelector and requestEarlier. Buttons
 * and chart gestures change the selection or the HistoryViewport and then call render. render
 * filters points to the window, refreshes the chart, legends and summary, and then calls
 * requestEarlier. requestEarlier may launch a coroutine that merges older history into spec and
 * renders again. Dismissal marks the dialog closed and cancels any pending load.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Stateless holder; each call to show builds its own views and state, so several dialogs share
 * nothing.
 */
object MetricHistoryDialog {
    private const val DAYS_PER_PAGE = 14L

    /**
     * Returns without showing anything when spec has no series. Later code indexes
     * spec.series[selectedSeries], so at least one series is required.
     */
    internal fun show(activity: Activity, initialSpec: MetricHistorySpec, russian: Boolean) {
        var spec = initialSpec
        if (spec.series.isEmpty()) return
        // Gathers the main series, overlay and nutrient points only to check for emptiness and to
        // find the earliest date when spec gives none.
        val allPoints = buildList { spec.series.forEach { addAll(it.points) }; addAll(spec.overlay?.points.orEmpty()); addAll(spec.nutrients.orEmpty().flatMap { it.series.points }) }
        if (allPoints.isEmpty()) {
            // Empty-state dialog; its Analyze button runs onAnalyze when that callback is present.
            FitMeDialogBuilder(activity).setTitle(activity.tr(spec.titleRu, spec.titleEn))
                .setMessage(activity.tr("Измерений пока нет. Выполните синхронизацию.", "No measurements yet. Synchronize your data."))
                .apply { spec.onAnalyze?.let { setNegativeButton(activity.tr("Анализ", "Analyze")) { _, _ -> it() }; setPositiveButton(activity.tr("Закрыть", "Close"), null) } }.show()
            return
        }
        // Numeric day.month.year pattern; the locale follows the russian flag, and these dates
        // appear in the range label and the date legend.
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", if (russian) Locale("ru") else Locale.ENGLISH)
        val today = LocalDate.now()
        // Lower bound for the viewport and the stop point for loading older pages: once
        // historyFrom reaches this date, requestEarlier stops launching loads.
        val earliestMetricDate = spec.earliestDate ?: allPoints.minOf { it.date }
        val viewport = HistoryViewport(today, earliestMetricDate)
        // Non-null only while an older-history load is running, and cleared in that load's finally
        // block.
        var loadJob: Job? = null
        // Once set, automatic loads from render stop until the user taps the hint to retry.
        var loadError = false
        // Set on dismissal; the load coroutine checks it before touching spec or any view.
        var closed = false
        // Index into spec.series, changed only by the series buttons.
        var selectedSeries = 0
        var selectedMode = 0 // 0 kcal, 1 macros, 2 macro target
        // Declared before assignment because the click listeners created below capture them; both
        // are assigned before the first call at the end of setup.
        lateinit var render: () -> Unit
        lateinit var renderSelector: () -> Unit

        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(activity.dp(16), activity.dp(16), activity.dp(16), 0) }
        val top = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP }
        val imageAid = View(activity).apply { MetricIllustrations.applyRightCrop(this, spec.scene); contentDescription = activity.tr("Иллюстрация показателя", "Metric illustration") }
        val titleBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(activity.dp(10), activity.dp(2), 0, 0) }
        val titleView = activity.text(22f, activity.getColor(R.color.brand_ink), true).apply { text = activity.tr(spec.titleRu, spec.titleEn) }
        // Three fixed lines hold the period start, change and average lines that render writes.
        val subtitle = activity.text(12f, activity.getColor(R.color.brand_text_secondary)).apply { maxLines = 3; setLines(3); setPadding(activity.dp(4), activity.dp(6), 0, 0) }
        titleBox.addView(titleView, LinearLayout.LayoutParams(-1, -2)); titleBox.addView(subtitle, LinearLayout.LayoutParams(-1, activity.dp(86)))
        top.addView(imageAid, LinearLayout.LayoutParams(activity.dp(112), activity.dp(124))); top.addView(titleBox, LinearLayout.LayoutParams(0, activity.dp(124), 1f))

        // Only added to the layout when there is more than one series.
        val seriesSelector = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; background = activity.round(0xFFF1F6FB.toInt(), 12, activity.getColor(R.color.brand_border)); setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3)) }
        val seriesButtons = spec.series.mapIndexed { index, series ->
            activity.text(12f, activity.getColor(R.color.brand_ink), true).apply {
                text = activity.tr(series.labelRu, series.labelEn); gravity = Gravity.CENTER; isClickable = true; isFocusable = true
                setTag(R.id.appearance_preserve_background, true)
                contentDescription = activity.tr("Показать ${series.labelRu}", "Show ${series.labelEn}")
                // Restyles the buttons before re-rendering so the highlight matches the chart that
                // is drawn.
                setOnClickListener { selectedSeries = index; renderSelector(); render() }
            }.also { button ->
                seriesSelector.addView(button, LinearLayout.LayoutParams(0, activity.dp(42), 1f).apply { if (index > 0) leftMargin = activity.dp(3) })
            }
        }

        val rangeLabel = activity.text(14f, activity.getColor(R.color.brand_ink), false).apply { AppTypography.applyTypeface(this, 600); gravity = Gravity.CENTER }
        val rangeNav = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val prev = activity.text(22f, activity.getColor(R.color.brand_blue), true).apply { text = "<"; gravity = Gravity.CENTER; isClickable = true; isFocusable = true; contentDescription = activity.tr("Предыдущий период", "Previous period") }
        val next = activity.text(22f, activity.getColor(R.color.brand_blue), true).apply { text = ">"; gravity = Gravity.CENTER; isClickable = true; isFocusable = true; contentDescription = activity.tr("Следующий период", "Next period") }
        rangeNav.addView(prev, LinearLayout.LayoutParams(activity.dp(48), activity.dp(48))); rangeNav.addView(rangeLabel, LinearLayout.LayoutParams(0, activity.dp(48), 1f)); rangeNav.addView(next, LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)))

        val chart = MetricHistoryChartView(activity, russian).apply {
            background = activity.round(0xFFF8FBFF.toInt(), 16, activity.getColor(R.color.brand_border))
            contentDescription = activity.tr(
                "Интерактивный график. Нажмите на точку для подробностей.",
                "Interactive chart. Tap a point for details."
            )
        }
        // The inset keeps the rounded background 7 dp short at the top and bottom of the 48 dp
        // row.
        val columns = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; background = InsetDrawable(activity.round(activity.getColor(R.color.food_macro_header), 12, activity.getColor(R.color.brand_border)), 0, activity.dp(7), 0, activity.dp(7)); setPadding(activity.dp(3), 0, activity.dp(3), 0) }
        val nutrientLegend = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        val legendHeader = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        val dateLegend = activity.text(12f, activity.getColor(R.color.brand_ink), false).apply { gravity = Gravity.CENTER; isSingleLine = true }
        legendHeader.addView(dateLegend, LinearLayout.LayoutParams(0, activity.dp(28), 1.25f))
        val valueLegend = activity.text(12f, activity.getColor(R.color.brand_blue), false).apply { gravity = Gravity.CENTER; isSingleLine = true }
        val overlayLegend = activity.text(12f, activity.getColor(R.color.brand_ink), false).apply { gravity = Gravity.CENTER; isSingleLine = true }
        legendHeader.addView(valueLegend, LinearLayout.LayoutParams(0, activity.dp(28), 1f))
        legendHeader.addView(overlayLegend, LinearLayout.LayoutParams(0, activity.dp(28), 2f))
        // One legend text per nutrient, in the same order as nutrientFiltered in render; the
        // selection listener reads both lists by the same index.
        val additionalLegendTexts = (spec.nutrients.orEmpty()).map { nutrient ->
            activity.text(12f, nutrient.color, false).apply { gravity = Gravity.CENTER; isSingleLine = true }.also {
                legendHeader.addView(it, LinearLayout.LayoutParams(0, activity.dp(28), 1f))
            }
        }
        (spec.nutrients.orEmpty()).forEach { nutrient ->
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
            row.addView(View(activity).apply { setTag(R.id.appearance_preserve_background, true); background = activity.round(nutrient.color, 2) }, LinearLayout.LayoutParams(activity.dp(12), activity.dp(3)).apply { rightMargin = activity.dp(5) })
            row.addView(activity.text(12f, activity.getColor(R.color.brand_ink), false).apply { text = activity.tr(nutrient.series.labelRu, nutrient.series.labelEn) })
            nutrientLegend.addView(row, LinearLayout.LayoutParams(0, activity.dp(32), 1f))
        }
        // The third column exists only when nutrientBalance is present, so selectedMode can reach
        // 2 only in that case; each column's index becomes the mode.
        val columnLabels = listOf(activity.tr("ккал", "kcal"), activity.tr("БЖУ", "P/F/C")) + if (spec.nutrientBalance != null) listOf(activity.tr("Норма БЖУ", "Macro target")) else emptyList()
        val columnTexts = columnLabels.mapIndexed { index, label ->
            activity.text(14f, activity.getColor(R.color.brand_ink), false).apply {
                setTag(R.id.appearance_preserve_background, true)
                AppTypography.applyTypeface(this, 600)
                text = label
                gravity = Gravity.CENTER
                isClickable = true; isFocusable = true
                // Index 0 describes the calorie view; indexes 1 and 2 both use the macro
                // description.
                contentDescription = if (index == 0) {
                    activity.tr("Показать баланс калорий", "Show calorie balance")
                } else {
                    activity.tr("Показать белки, жиры и углеводы", "Show protein, fat and carbohydrates")
                }
                setOnClickListener { selectedMode = index; renderSelector(); render() }
            }.also { button ->
                columns.addView(button, LinearLayout.LayoutParams(0, activity.dp(48), 1f).apply {
                    if (index > 0) leftMargin = activity.dp(3)
                })
            }
        }

        root.addView(top, LinearLayout.LayoutParams(-1, activity.dp(124)))
        if (spec.series.size > 1) root.addView(seriesSelector, LinearLayout.LayoutParams(-1, activity.dp(48)).apply { topMargin = activity.dp(8) })
        root.addView(rangeNav, LinearLayout.LayoutParams(-1, activity.dp(48)).apply { topMargin = activity.dp(8) })
        if (spec.nutrients != null) root.addView(columns, LinearLayout.LayoutParams(-1, activity.dp(48)).apply { topMargin = activity.dp(8) })
        // Without the mode row above, the legend header takes the 8 dp gap itself.
        root.addView(legendHeader, LinearLayout.LayoutParams(-1, activity.dp(28)).apply { if (spec.nutrients == null) topMargin = activity.dp(8) })
        root.addView(chart, LinearLayout.LayoutParams(-1, activity.dp(250)).apply { topMargin = activity.dp(10) })
        if (spec.nutrients != null) root.addView(nutrientLegend, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(4) })
        val footerText = activity.text(12f, activity.getColor(R.color.brand_text_secondary), false).apply {
            text = activity.tr("0% — норма. ≥ — неполные данные. Нормы пересчитаны по текущему профилю.", "0% is target. ≥ indicates partial data. Targets recalculated using current profile.")
        }
        root.addView(footerText, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(4) })
        val filterHint = activity.text(12f, activity.getColor(R.color.brand_text_secondary), false).apply {
            gravity = Gravity.CENTER
            minimumHeight = activity.dp(48)
            setPadding(activity.dp(2), activity.dp(4), activity.dp(2), activity.dp(4))
            text = activity.tr(
                "Масштаб — двумя пальцами; прокрутка — влево/вправо.",
                "Pinch to zoom; swipe left or right to scroll."
            )
        }
        root.addView(filterHint, LinearLayout.LayoutParams(-1, -2))

        lateinit var requestEarlier: () -> Unit
        // Stays false until the user pinches, swipes or taps an arrow, so the initial render never
        // starts a load on its own.
        var rangeTouched = false
        // Loads older history once the user has moved the range close to the oldest loaded day.
        requestEarlier = {
            val oldestLoaded = spec.historyFrom
            val loadEarlier = spec.loadEarlier
            val owner = activity as? LifecycleOwner
            if (rangeTouched && !closed && !loadError && loadJob?.isActive != true &&
                oldestLoaded != null && loadEarlier != null && owner != null && oldestLoaded > earliestMetricDate &&
                viewport.start <= oldestLoaded.plusDays(7)
            ) {
                // Shown while loading; the hint is made non-clickable so a tap cannot start a
                // second request.
                filterHint.text = activity.tr(
                    "Подгружаю более ранние данные…",
                    "Loading earlier data…"
                )
                filterHint.isClickable = false
                filterHint.isFocusable = false
                // Runs in the activity's lifecycle scope, so it also ends with the activity,
                // besides the explicit cancel on dismissal.
                loadJob = owner.lifecycleScope.launch {
                    var shouldRender = false
                    try {
                        // Asks for data ending the day before the oldest day already loaded, so
                        // the pages do not overlap.
                        val older = loadEarlier(oldestLoaded.minusDays(1))
                        if (!closed) {
                            val olderOldest = older.historyFrom
                            // A result that does not reach further back throws here and takes the
                            // error path; otherwise every render would repeat the same load
                            // forever.
                            check(olderOldest != null && olderOldest < oldestLoaded)
                            // Replacing spec moves historyFrom back, so the next requestEarlier
                            // checks against the new oldest day.
                            spec = mergeMetricHistory(spec, older)
                            filterHint.text = activity.tr(
                                "Масштаб — двумя пальцами; прокрутка — влево/вправо.",
                                "Pinch to zoom; swipe left or right to scroll."
                            )
                            shouldRender = true
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so that a cancellation on dismissal ends the coroutine instead
                        // of being shown as a load error.
                        throw error
                    } catch (error: Exception) {
                        // The failure is remembered so render() does not retry; tapping the hint retries.
                        if (!closed) {
                            loadError = true
                            filterHint.text = activity.tr(
                                "Не удалось загрузить историю. Нажмите, чтобы повторить.",
                                "History could not be loaded. Tap to retry."
                            )
                            filterHint.isClickable = true
                            filterHint.isFocusable = true
                        }
                    } finally {
                        // Cleared before render because the job is still active inside finally;
                        // render's own requestEarlier call can then chain the next page if the
                        // window is still near the oldest day.
                        loadJob = null
                        if (!closed && shouldRender) render()
                    }
                }
            }
        }
        // Taps count only in the error state; the retry still has to pass every condition in
        // requestEarlier, including rangeTouched.
        filterHint.setOnClickListener {
            if (loadError) {
                loadError = false
                filterHint.text = activity.tr(
                    "Масштаб — двумя пальцами; прокрутка — влево/вправо.",
                    "Pinch to zoom; swipe left or right to scroll."
                )
                filterHint.isClickable = false
                filterHint.isFocusable = false
                requestEarlier()
            }
        }
        // The hint starts as plain text and becomes tappable only after a failed load.
        filterHint.isClickable = false
        filterHint.isFocusable = false
        // Zoom factor and focus come from the chart's pinch; HistoryViewport applies them, and
        // every gesture re-renders.
        chart.setOnRangeScale { factor, focus ->
            rangeTouched = true
            viewport.zoom(factor, focus)
            render()
        }
        chart.setOnRangePan { delta -> rangeTouched = true; viewport.pan(delta); render() }

        // Highlights the selected series and mode with a blue fill and white text; unselected
        // buttons get a transparent fill (colour 0).
        renderSelector = {
            seriesButtons.forEachIndexed { index, button ->
                button.setTag(R.id.appearance_preserve_background, true)
                // Each button's background is replaced on every call rather than mutated.
                button.background = activity.round(if (index == selectedSeries) activity.getColor(R.color.brand_blue) else 0, 9)
                button.setTextColor(if (index == selectedSeries) Color.WHITE else activity.getColor(R.color.brand_ink))
                button.isSelected = index == selectedSeries
            }
            columnTexts.forEachIndexed { index, button ->
                button.setTag(R.id.appearance_preserve_background, true)
                val selected = index == selectedMode
                button.background = InsetDrawable(activity.round(if (selected) activity.getColor(R.color.brand_blue) else 0, 9), 0, activity.dp(7), 0, activity.dp(7))
                button.setPadding(0, 0, 0, 0)
                button.setTextColor(if (selected) Color.WHITE else activity.getColor(R.color.brand_ink))
                button.isSelected = selected
            }
            nutrientLegend.visibility = if (selectedMode > 0) View.VISIBLE else View.GONE
            legendHeader.visibility = View.VISIBLE
            valueLegend.visibility = View.VISIBLE
            overlayLegend.visibility = if (selectedMode == 0 && spec.overlay != null) View.VISIBLE else View.GONE
            additionalLegendTexts.forEach { text -> text.visibility = if (selectedMode > 0) View.VISIBLE else View.GONE }
        }

        // Recomputes everything from spec and the viewport on each call, so it is safe to call
        // after any change of state or of data.
        render = {
            val series = spec.series[selectedSeries]
            val end = viewport.end
            val start = viewport.start
            val filtered = series.points.filter { !it.date.isBefore(start) && !it.date.isAfter(end) }.sortedBy { it.date }
            val overlayFiltered = spec.overlay?.points?.filter { !it.date.isBefore(start) && !it.date.isAfter(end) }?.sortedBy { it.date }.orEmpty()
            footerText.text = if (selectedMode == 2) activity.tr("0% — норма. ≥ — неполные данные. Нормы пересчитаны по текущему профилю.", "0% is target. ≥ indicates partial data. Targets recalculated using current profile.") else UiLocalizer.ui("Расход неполный; баланс может измениться.")
            footerText.visibility = if (selectedMode == 2 || (selectedMode == 0 && spec.overlay?.points.orEmpty().any { it.partial && it.date in viewport.start..viewport.end })) View.VISIBLE else View.GONE
            rangeLabel.text = "${start.format(formatter)} — ${end.format(formatter)}"
            val nutrientSource = if (selectedMode == 2) spec.nutrientBalance else spec.nutrients
            val nutrientFiltered = if (selectedMode > 0) nutrientSource.orEmpty().map { nutrient ->
                nutrient.copy(series = nutrient.series.copy(points = nutrient.series.points.filter { it.date in start..end }))
            } else emptyList()
            val chartOverlay = if (selectedMode > 0) null else spec.overlay
            val chartOverlayPoints = if (selectedMode > 0) emptyList() else overlayFiltered
            chart.setOnSelectionChanged { date ->
                dateLegend.text = date?.format(formatter) ?: "—"
                // The listener is re-registered on every render, so these lookups use this
                // window's filtered lists and not stale ones; a date with no point shows a dash.
                val value = filtered.firstOrNull { it.date == date }
                valueLegend.text = value?.let { activity.valueText(series, it.value) } ?: "—"
                overlayLegend.text = overlayFiltered.firstOrNull { it.date == date }?.let { point ->
                    spec.overlay?.let { overlay -> activity.valueText(overlay, point.value) }
                } ?: "—"
                nutrientFiltered.forEachIndexed { index, nutrient ->
                    val point = nutrient.series.points.firstOrNull { it.date == date }
                    // Letter labels are picked by position, in protein, fat, carbohydrate order,
                    // matching the nutrient order.
                    val label = if (AppLanguage.currentCode(activity) == "ru") listOf("Б", "Ж", "У")[index] else listOf("P", "F", "C")[index]
                    additionalLegendTexts[index].let { view ->
                        view.text = "$label ${if (point == null) "—" else (if (point.partial) "≥" else "") + activity.valueText(nutrient.series, point.value)}"
                        view.contentDescription = "${activity.tr(nutrient.series.labelRu, nutrient.series.labelEn)}: ${view.text}${if (point?.partial == true) activity.tr(". Неполные данные: только известные порции.", ". Partial data: known portions only.") else ""}"
                    }
                }
            }
            chart.setData(filtered, start, end, series, chartOverlay, chartOverlayPoints, nutrientFiltered, selectedMode == 2)
            val change = filtered.firstOrNull()?.let { first -> filtered.lastOrNull()?.let { it.value - first.value } }
            val average = filtered.takeIf { it.isNotEmpty() }?.map { it.value }?.average()
            fun format(value: Double) = activity.valueText(series, value)
            subtitle.text = activity.tr(
                "Начало периода: ${filtered.firstOrNull()?.value?.let(::format) ?: "—"}" +
                "\nИзменение: ${change?.let { (if (it > 0) "+" else "") + format(it) } ?: "—"}" +
                "\nСреднее: ${average?.let(::format) ?: "—"}",
                "Period start: ${filtered.firstOrNull()?.value?.let(::format) ?: "—"}" +
                "\nChange: ${change?.let { (if (it > 0) "+" else "") + format(it) } ?: "—"}" +
                "\nAverage: ${average?.let(::format) ?: "—"}"
            )
            prev.isEnabled = viewport.canOlder; next.isEnabled = viewport.canNewer
            prev.alpha = if (prev.isEnabled) 1f else 0.28f; next.alpha = if (next.isEnabled) 1f else 0.28f
            requestEarlier()
        }
        // A positive delta moves towards older days and a negative one towards newer days, the
        // same call that the swipe gesture uses.
        prev.setOnClickListener { if (viewport.canOlder) { rangeTouched = true; viewport.pan(0.8); render() } }
        next.setOnClickListener { if (viewport.canNewer) { rangeTouched = true; viewport.pan(-0.8); render() } }
        // The first render happens before the dialog exists, so the content is ready when it first
        // appears.
        renderSelector(); render()

        val builder = FitMeDialogBuilder(activity)
            .setView(ScrollView(activity).apply { isFillViewport = true; addView(root) })
            .apply {
                // Only the labels are set here; the Analyze action is attached after show.
                spec.onAnalyze?.let { setNegativeButton(activity.tr("Анализ", "Analyze"), null); setPositiveButton(activity.tr("Закрыть", "Close"), null) }
            }
        val dialog = builder.create()
        dialog.setOnShowListener {
            // The buttons exist only after show. The handler is set on the button itself,
            // replacing the listener installed by the builder.
            spec.onAnalyze?.let { onAnalyze -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { onAnalyze() } }
            // The button bar is found as the negative button's parent; with no such button this is
            // null and nothing changes.
            val buttonBar = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.parent as? View
            buttonBar?.setPadding(buttonBar.paddingLeft, buttonBar.paddingTop, buttonBar.paddingRight, activity.dp(16))
        }
        // Any way of closing the dialog stops pending work and keeps a late result from touching
        // spec or the views.
        dialog.setOnDismissListener { closed = true; loadJob?.cancel() }
        dialog.show()
    }

}

/**
 * Passes the Russian string to UiLocalizer.uiText and falls back to that same Russian string when
 * it returns null.
 */
private fun Activity.tr(ru: String, en: String) =
    UiLocalizer.uiText(this, ru) ?: ru

/**
 * Formats the value with the series' own valueRu, then localises the result the same way tr does.
 */
private fun Activity.valueText(series: MetricHistorySeries, value: Double) =
    UiLocalizer.uiText(this, series.valueRu(value)) ?: series.valueRu(value)

/**
 * Rounded rectangle with its radius given in dp; when stroke is given, it adds a 1 dp border in
 * that colour.
 */
private fun Activity.round(color: Int, radiusDp: Int, stroke: Int? = null) = GradientDrawable().apply {
    cornerRadius = dp(radiusDp).toFloat(); setColor(color); stroke?.let { setStroke(dp(1), it) }
}

/**
 * Converts dp to pixels, rounding to the nearest pixel: 7 dp at density 2.625 is 18.375 + 0.5,
 * truncated to 18.
 */
private fun Activity.dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

/**
 * Plain TextView factory: size in sp, weight 700 when bold and 400 otherwise, with font padding
 * removed so the fixed row heights hold.
 */
private fun Activity.text(sizeSp: Float, colorInt: Int, bold: Boolean = false) = TextView(this).apply {
    textSize = sizeSp; setTextColor(colorInt); includeFontPadding = false
    typeface = AppTypography.typeface(this@text, if (bold) 700 else 400)
}
