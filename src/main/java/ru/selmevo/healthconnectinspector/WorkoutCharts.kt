package ru.selmevo.healthconnectinspector

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

/** Samples of one metric from the visuals' chart, earliest first; non-finite values are dropped. */
internal fun workoutChartPoints(chart: JSONObject?, name: String): List<WorkoutChartPoint> {
    val source = chart?.optJSONArray(name) ?: return emptyList()
    return (0 until source.length()).mapNotNull { source.optJSONObject(it) }
        .map { WorkoutChartPoint(it.optLong("seconds"), it.optDouble("value"), it.optInt("segment")) }
        .filter { it.value.isFinite() && it.value > 0.0 }
        .sortedWith(WorkoutChartPointSecondsComparator<WorkoutChartPoint>())
}

/** Average pace and heart rate over the visible part of the chart, with its bounds in minutes. */
internal fun workoutWindowResult(viewport: WorkoutChartViewport, pace: List<WorkoutChartPoint>, heartRate: List<WorkoutChartPoint>): WindowResult {
    fun mean(points: List<WorkoutChartPoint>) = points.filter { it.seconds >= viewport.start && it.seconds <= viewport.end }
        .map { it.value }.takeIf { it.isNotEmpty() }?.average()
    return WindowResult((viewport.start / 60).toInt(), Math.ceil(viewport.end / 60).toInt(), mean(pace), mean(heartRate))
}

/** A line chart of one metric over the workout; pinch zooms and dragging pans the viewport. */
@SuppressLint("ViewConstructor")
internal class WorkoutChartView(context: Context, val viewport: WorkoutChartViewport) : View(context) {
    var metric = WorkoutChartMetric.HEART_RATE
        set(value) { field = value; invalidate() }
    var points: List<WorkoutChartPoint> = emptyList()
        set(value) { field = value; invalidate() }
    var onWindowChanged: () -> Unit = {}
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * density; strokeJoin = Paint.Join.ROUND }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10 * density; color = context.getColor(R.color.brand_text_secondary) }
    private var lastX = Float.NaN
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var previousFocus = 0.0
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            previousFocus = (detector.focusX / width).toDouble()
            return true
        }
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val focus = (detector.focusX / width).toDouble()
            viewport.transform(detector.scaleFactor.toDouble(), previousFocus, focus)
            previousFocus = focus
            changed()
            return true
        }
    })

    private fun changed() {
        invalidate()
        onWindowChanged()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        // The page scrolls vertically, so a zoomed chart keeps horizontal drags for itself.
        parent?.requestDisallowInterceptTouchEvent(viewport.isZoomed)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastX = event.x
            MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress && event.pointerCount == 1 && lastX.isFinite() && width > 0) {
                viewport.pan(((event.x - lastX) / width).toDouble())
                lastX = event.x
                changed()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> lastX = Float.NaN
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val visible = points.filter { it.seconds >= viewport.start && it.seconds <= viewport.end }
        if (visible.size < 2 || width == 0) return
        val top = 8 * density
        val bottom = height - 16 * density
        val low = visible.minOf { it.value }
        val high = visible.maxOf { it.value }.let { if (it - low < 1e-6) low + 1 else it }
        // Pace is drawn with faster (smaller) values higher up, as runners read it.
        fun y(value: Double): Float {
            val share = ((value - low) / (high - low)).toFloat()
            return if (metric == WorkoutChartMetric.PACE) top + share * (bottom - top) else bottom - share * (bottom - top)
        }
        val path = Path()
        visible.forEachIndexed { index, point ->
            val x = (viewport.fractionAt(point.seconds.toDouble()) * width).toFloat()
            if (index == 0 || point.segment != visible[index - 1].segment) path.moveTo(x, y(point.value)) else path.lineTo(x, y(point.value))
        }
        line.color = metric.color
        canvas.drawPath(path, line)
        label.textAlign = Paint.Align.LEFT
        canvas.drawText(minutes(viewport.start), 0f, height - 2 * density, label)
        label.textAlign = Paint.Align.RIGHT
        canvas.drawText(minutes(viewport.end), width.toFloat(), height - 2 * density, label)
    }

    private fun minutes(seconds: Double) = "${(seconds / 60).toInt()} ${UiLocalizer.ui("мин")}"
}

private fun paceText(seconds: Double) = "%d:%02d".format(seconds.toInt() / 60, seconds.toInt() % 60)

/**
 * Chart block: a title, metric buttons where both metrics have samples, the chart and the averages
 * of its visible window. Returns false when there is nothing to draw.
 */
private fun MainActivity.addWorkoutChart(chart: JSONObject?, container: LinearLayout, metrics: List<WorkoutChartMetric>): Boolean {
    val series = metrics.associateWith { workoutChartPoints(chart, if (it == WorkoutChartMetric.PACE) "pace" else "heartRate") }
        .filterValues { it.size >= 2 }
    if (series.isEmpty()) return false
    val duration = chart?.optDouble("durationSeconds")?.takeIf { it.isFinite() && it > 0 }
        ?: series.values.maxOf { points -> points.last().seconds.toDouble() }
    val view = WorkoutChartView(this, WorkoutChartViewport(duration))
    val title = TextView(this).apply { textSize = 14f; setTextColor(getColor(R.color.brand_ink)); AppTypography.applyTypeface(this, 700) }
    val window = TextView(this).apply { textSize = 12f; setTextColor(getColor(R.color.brand_text_secondary)) }
    fun showWindow() {
        val result = workoutWindowResult(view.viewport, series[WorkoutChartMetric.PACE].orEmpty(), series[WorkoutChartMetric.HEART_RATE].orEmpty())
        window.text = listOfNotNull(
            "${result.startMinute}–${result.endMinute} ${UiLocalizer.ui("мин")}",
            result.paceSeconds?.let { "${UiLocalizer.ui("Темп")} ${paceText(it)} ${UiLocalizer.ui("мин/км")}" },
            result.avgHr?.let { "${UiLocalizer.ui("Пульс")} ${it.toInt()} ${UiLocalizer.ui("уд/мин")}" },
        ).joinToString(" · ")
    }
    fun select(metric: WorkoutChartMetric) {
        view.metric = metric
        view.points = series.getValue(metric)
        title.text = UiLocalizer.ui(metric.chartTitle)
    }
    container.addView(title, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    if (series.size > 1) container.addView(LinearLayout(this).apply {
        series.keys.forEach { metric ->
            addView(Button(this@addWorkoutChart).apply {
                text = UiLocalizer.ui(metric.buttonTitle)
                isAllCaps = false
                StandardUi.dialogActionButton(this, true)
                setOnClickListener { select(metric) }
            }, LinearLayout.LayoutParams(0, dp(36), 1f).apply { marginEnd = dp(4) })
        }
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
    container.addView(view, LinearLayout.LayoutParams(-1, dp(160)).apply { topMargin = dp(6) })
    container.addView(window)
    view.onWindowChanged = ::showWindow
    select(series.keys.first())
    showWindow()
    return true
}

/** Time in each heart-rate zone, one line a zone. */
private fun MainActivity.addHeartRateZones(profile: JSONObject?, container: LinearLayout) {
    val zones = profile?.optJSONArray("zones") ?: return
    container.addView(TextView(this).apply {
        text = UiLocalizer.ui("Пульсовые зоны")
        textSize = 14f
        setTextColor(getColor(R.color.brand_ink))
        AppTypography.applyTypeface(this, 700)
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    for (index in 0 until zones.length()) {
        val zone = zones.optJSONObject(index) ?: continue
        val seconds = zone.optInt("seconds")
        container.addView(TextView(this).apply {
            textSize = 12f
            setTextColor(getColor(R.color.brand_text_secondary))
            text = "${UiLocalizer.ui("Зона")} ${zone.optInt("zone")} · ${zone.optInt("minBpm")}–${zone.optInt("maxBpm")} ${UiLocalizer.ui("уд/мин")} · ${seconds / 60}:${"%02d".format(seconds % 60)}"
        })
    }
}

/** The route: its source, the sketch with the map button, or the Health Connect request when only the record has it. */
internal fun MainActivity.addWorkoutRoute(host: LinearLayout, route: JSONObject?, exercise: JSONObject?) {
    host.removeAllViews()
    if ((route?.optJSONArray("points")?.length() ?: 0) >= 2) {
        host.addView(WorkoutRouteSourceView(this).apply { show(route) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        WorkoutRouteView.append(this, host, route)
        return
    }
    val target = WorkoutRouteTarget.fromExercise(exercise) ?: return
    workoutRouteHosts[target.exercise] = host
    host.addView(Button(this).apply {
        text = UiLocalizer.ui("Маршрут")
        isAllCaps = false
        StandardUi.dialogActionButton(this, true)
        setOnClickListener { workoutRouteConsent.request(target) }
    }, LinearLayout.LayoutParams(-1, dp(40)).apply { topMargin = dp(12) })
}

internal fun MainActivity.renderWorkoutAnalysisChart(chart: JSONObject?, heartRateProfile: JSONObject?, container: LinearLayout, route: JSONObject?, exercise: JSONObject? = null) {
    container.removeAllViews()
    addWorkoutChart(chart, container, listOf(WorkoutChartMetric.PACE, WorkoutChartMetric.HEART_RATE))
    addHeartRateZones(heartRateProfile, container)
    addWorkoutRoute(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { container.addView(it) }, route, exercise)
    container.visibility = View.VISIBLE
}

/** Strength work has no pace or route: heart rate and its zones only. */
internal fun MainActivity.renderStrengthHeartRateChart(chart: JSONObject?, heartRateProfile: JSONObject?, container: LinearLayout) {
    container.removeAllViews()
    addWorkoutChart(chart, container, listOf(WorkoutChartMetric.HEART_RATE))
    addHeartRateZones(heartRateProfile, container)
    container.visibility = View.VISIBLE
}
