/*
 * Draws date-indexed data over an inclusive day range. Each date maps linearly between the left
 * and right margins, and each value maps into a low-to-high band that scale computes. setData
 * replaces all state and settles the selection. onDraw then picks a mode: nutrient lines when
 * nutrients are present, otherwise overlay bars followed by the main series line. Touch events
 * reach the scale detector first, and reach the gesture detector only while no pinch is in
 * progress. Pinch and drag build up in scaled and panned until they amount to a whole day, and
 * only then go to the callbacks. The view never moves start or end itself; it waits for the next
 * setData.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The metric history chart: the series as a line, the overlay (calorie balance) as bars around
 * zero, or the nutrient lines. Pinch zooms, a horizontal drag pans and a tap selects a day; the
 * dialog owns the range and is told through the callbacks.
 */
internal class MetricHistoryChartView(private val activity: Activity, private val russian: Boolean) : View(activity) {
    /**
     * Pixels per dp, used for the margins, stroke widths and circle radii.
     */
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var points: List<MetricHistoryPoint> = emptyList()
    private var start: LocalDate = LocalDate.now()
    private var end: LocalDate = LocalDate.now()
    private var series: MetricHistorySeries? = null
    private var overlay: MetricHistorySeries? = null
    private var overlayPoints: List<MetricHistoryPoint> = emptyList()
    private var nutrients: List<MetricHistoryNutrient> = emptyList()
    /**
     * In nutrient mode, this forces zero into the scale and draws an ink line at zero.
     */
    private var targetMode = false
    /**
     * The selected day, drawn as a vertical line; a tap can set it to a day that has no value.
     */
    private var selected: LocalDate? = null
    /**
     * Receives the accumulated zoom factor and the focus point as a 0..1 share of the plot width.
     */
    private var onRangeScale: (Float, Float) -> Unit = { _, _ -> }
    /**
     * Receives the shift as a fraction of the current day count; it is positive when the finger
     * drags to the right.
     */
    private var onRangePan: (Double) -> Unit = {}
    private var onSelectionChanged: (LocalDate?) -> Unit = {}
    // Gestures move in small steps; they are gathered until they add up to at least one day.
    private var panned = 0.0
    /**
     * The product of the scale factors since the last report; it is reset to 1 after each
     * onRangeScale.
     */
    private var scaled = 1f

    fun setOnRangeScale(listener: (Float, Float) -> Unit) { onRangeScale = listener }
    fun setOnRangePan(listener: (Double) -> Unit) { onRangePan = listener }
    fun setOnSelectionChanged(listener: (LocalDate?) -> Unit) { onSelectionChanged = listener }

    /**
     * Called after each range change. The listeners are also told the selection on every call,
     * even when it did not change.
     */
    fun setData(
        points: List<MetricHistoryPoint>,
        start: LocalDate,
        end: LocalDate,
        series: MetricHistorySeries,
        overlay: MetricHistorySeries?,
        overlayPoints: List<MetricHistoryPoint>,
        nutrients: List<MetricHistoryNutrient>,
        targetMode: Boolean
    ) {
        this.points = points
        this.start = start
        this.end = end
        this.series = series
        this.overlay = overlay
        this.overlayPoints = overlayPoints
        this.nutrients = nutrients
        this.targetMode = targetMode
        // A selection outside the new range moves to the newest day with a value.
        val dates = shownPoints().map { it.date }
        // This is true when nothing is selected or the selection falls outside start..end. It then
        // picks the latest date among the shown points, or null if there are none.
        if (selected?.let { it in start..end } != true) selected = dates.maxOrNull()
        onSelectionChanged(selected)
        invalidate()
    }

    /**
     * In nutrient mode the main and overlay points are ignored, and zero values are dropped for
     * series marked omitZero.
     */
    private fun shownPoints(): List<MetricHistoryPoint> = if (nutrients.isNotEmpty()) {
        nutrients.flatMap { nutrient -> nutrient.series.points.filter { !(nutrient.series.omitZero && it.value == 0.0) } }
    } else points + overlayPoints

    /**
     * The count is inclusive: a range from the 1st to the 7th gives 7. It is never below 1, so
     * divisions by days stay defined.
     */
    private val days get() = (ChronoUnit.DAYS.between(start, end) + 1).coerceAtLeast(1)
    private val left get() = 44 * density
    private val right get() = width - 10 * density
    private val top get() = 12 * density
    private val bottom get() = height - 24 * density

    /**
     * With 7 days, index 3 lands at left + (right - left) * 3 / 6, the middle of the plot. A
     * one-day range puts its only point at the centre.
     */
    private fun x(date: LocalDate): Float {
        val index = ChronoUnit.DAYS.between(start, date).toFloat()
        return left + (right - left) * if (days > 1) index / (days - 1) else 0.5f
    }

    /**
     * This is the inverse of x, clamped to the plot and rounded to the nearest day. With 7 days, a
     * share of 0.45 gives 2.7, which rounds to 3, so start plus 3 days.
     */
    private fun dateAt(px: Float): LocalDate {
        val share = ((px - left) / (right - left)).coerceIn(0f, 1f)
        return start.plusDays((share * (days - 1)).roundToInt().toLong())
    }

    private val scaleDetector = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scaled *= detector.scaleFactor
            // A zoom is reported once it would change the shown day count by at least one. With 30
            // days and scaled at 1.04, 30 / 1.04 = 28.85, a difference of 1.15, so it is reported.
            if (abs(days / scaled - days) >= 1f) {
                onRangeScale(scaled, ((detector.focusX - left) / (right - left)).coerceIn(0f, 1f))
                scaled = 1f
            }
            return true
        }
    })

    private val gestureDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Dragging to the right brings older days into view.
            panned -= distanceX / (right - left)
            // toLong truncates toward zero, so this works in both directions. With 30 days and
            // panned at 0.05, whole is 1; 1/30 is reported and about 0.0167 stays for the next
            // movement.
            val whole = (panned * days).toLong()
            if (whole != 0L) {
                onRangePan(whole.toDouble() / days)
                panned -= whole.toDouble() / days
            }
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // The tap selects the nearest day to its x position, whether or not that day has a
            // value.
            selected = dateAt(e.x)
            onSelectionChanged(selected)
            invalidate()
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Keeps scrolling parents from taking over horizontal drags and pinches. Returning true
        // consumes every event.
        parent?.requestDisallowInterceptTouchEvent(true)
        scaleDetector.onTouchEvent(event)
        // During a pinch the gesture detector sees nothing, so two-finger movement neither pans
        // nor selects a day.
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ink = activity.getColor(R.color.brand_ink)
        val muted = activity.getColor(R.color.brand_text_secondary)
        val accent = activity.getColor(R.color.brand_blue)
        // Uses scaledDensity so the labels follow the user's font size setting.
        paint.textSize = 10 * resources.displayMetrics.scaledDensity
        paint.typeface = AppTypography.typeface(activity, 400)
        paint.strokeWidth = density
        // Dates of the range under the plot.
        val format = DateTimeFormatter.ofPattern("dd.MM", if (russian) Locale("ru") else Locale.ENGLISH)
        paint.color = muted
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText(start.format(format), left, height - 6 * density, paint)
        paint.textAlign = Paint.Align.RIGHT
        canvas.drawText(end.format(format), right, height - 6 * density, paint)
        // The selection line is drawn before the data, so lines and dots cover it.
        selected?.let {
            paint.color = activity.getColor(R.color.brand_border)
            canvas.drawLine(x(it), top, x(it), bottom, paint)
        }
        if (nutrients.isNotEmpty()) {
            // The scale uses the first nutrient's zeroBased flag, and its axis labels come from
            // the first nutrient's formatter.
            val all = shownPoints().map { it.value } + if (targetMode) listOf(0.0) else emptyList()
            val range = scale(all, targetMode || nutrients.first().series.zeroBased)
            axis(canvas, nutrients.first().series, range, muted)
            if (targetMode) {
                paint.color = ink
                canvas.drawLine(left, y(0.0, range), right, y(0.0, range), paint)
            }
            nutrients.forEach { nutrient ->
                line(canvas, nutrient.series.points.filter { !(nutrient.series.omitZero && it.value == 0.0) }, range, nutrient.color)
            }
            // In nutrient mode the overlay and the main series are not drawn.
            return
        }
        // The overlay bars use their own symmetric range, not the main one, so the axis labels
        // describe only the main series. They are drawn first so the line lies over them.
        if (overlay != null) drawOverlay(canvas)
        val main = series ?: return
        // When there are no main points, only the dates, the selection and the overlay remain.
        if (points.isEmpty()) return
        val range = scale(points.map { it.value }, main.zeroBased)
        axis(canvas, main, range, muted)
        line(canvas, points, range, accent)
    }

    /**
     * With values 5..10 and zeroBased, low becomes 0, then 8% padding gives 0..10.8. Values 60..70
     * that are not zero-based give 59.2..70.8. An empty list gives low 0 and high 1 before
     * padding.
     */
    private fun scale(values: List<Double>, zeroBased: Boolean): Pair<Double, Double> {
        var low = (values + if (zeroBased) listOf(0.0) else emptyList()).minOrNull() ?: 0.0
        var high = values.maxOrNull() ?: 1.0
        // A flat series still gets a visible band around its value.
        if (high - low < 1e-6) { low -= 1.0; high += 1.0 }
        val pad = (high - low) * 0.08
        return (if (zeroBased && low >= 0.0) low else low - pad) to high + pad
    }

    /**
     * range.first sits at the bottom and range.second at the top. scale always returns a band
     * wider than zero, so the division is defined.
     */
    private fun y(value: Double, range: Pair<Double, Double>): Float =
        (bottom - (value - range.first) / (range.second - range.first) * (bottom - top)).toFloat()

    private fun axis(canvas: Canvas, series: MetricHistorySeries, range: Pair<Double, Double>, color: Int) {
        paint.color = color
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.RIGHT
        // The upper label's baseline is moved down by one text height so it stays inside the view.
        // The lower label's baseline sits on the plot bottom.
        canvas.drawText(series.axis(range.second), left - 4 * density, top + paint.textSize, paint)
        canvas.drawText(series.axis(range.first), left - 4 * density, bottom, paint)
    }

    private fun line(canvas: Canvas, values: List<MetricHistoryPoint>, range: Pair<Double, Double>, color: Int) {
        paint.color = color
        paint.strokeWidth = 2 * density
        // Points are joined in list order, so a missing day is bridged by one straight segment.
        values.zipWithNext { a, b -> canvas.drawLine(x(a.date), y(a.value, range), x(b.date), y(b.value, range), paint) }
        values.forEach { point ->
            // A partial value (only known portions) is drawn hollow.
            paint.style = if (point.partial) Paint.Style.STROKE else Paint.Style.FILL
            canvas.drawCircle(x(point.date), y(point.value, range), 3.5f * density, paint)
        }
        // Restores the fill style and the 1dp stroke that the rest of onDraw expects.
        paint.style = Paint.Style.FILL
        paint.strokeWidth = density
    }

    private fun drawOverlay(canvas: Canvas) {
        if (overlayPoints.isEmpty()) return
        // The range is symmetric so zero sits at mid-height. Values of -300 and 500 give a limit
        // of 500 and a range of -550..550.
        val limit = overlayPoints.maxOf { abs(it.value) }.coerceAtLeast(1.0)
        val range = -limit * 1.1 to limit * 1.1
        val zero = y(0.0, range)
        // Each bar takes 60% of one day's slot, clamped between 2dp and 14dp.
        val width = ((right - left) / days * 0.6f).coerceIn(2 * density, 14 * density)
        overlayPoints.forEach { point ->
            // Deficit cyan, surplus orange, as on the home balance; an estimated day is hollow.
            paint.color = if (point.value <= 0.0) 0x66008695 else 0x66B15F21
            paint.style = if (point.partial) Paint.Style.STROKE else Paint.Style.FILL
            val cx = x(point.date)
            // The min and max make the bar rise from zero for a surplus and hang below zero for a
            // deficit.
            canvas.drawRect(cx - width / 2, minOf(zero, y(point.value, range)), cx + width / 2, maxOf(zero, y(point.value, range)), paint)
        }
        paint.style = Paint.Style.FILL
    }
}
