/*
 * Draws the enabled circumference series as lines over a date window and turns touches into
 * selection, pan and zoom callbacks. update stores each key's points narrowed to start..end by
 * measurementWindowPoints, along with the enabled keys, the window and the empty-state text, then
 * redraws. onDraw and onTouchEvent read that shared state through the same date-to-x mapping. A
 * tap selects the nearest plotted date and reports values through onSelected, a horizontal
 * one-finger drag reports a width fraction through onRangePan, and a pinch reports its scale
 * factor and focus through onRangeScale.
 */
package ru.selmevo.healthconnectinspector

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.abs

// Диаграмма обхватов в обычных сантиметрах.
internal class CircumferenceChartView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = AppTypography.typeface(context, 400) }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private var data: Map<String, List<MetricHistoryPoint>> = emptyMap()
    private var enabled: Set<String> = emptySet()
    private var from: LocalDate = LocalDate.now()
    private var to: LocalDate = LocalDate.now()
    private var empty: String = ""
    /**
     * The highlighted date, drawn as a vertical line with larger dots; update clears it when it
     * falls outside the new window.
     */
    private var selected: LocalDate? = null
    /**
     * Receives the tapped date plus, for each enabled series with a point on that exact date, the
     * series and its value.
     */
    var onSelected: ((LocalDate, List<Pair<CircumferenceSeries, Double>>) -> Unit)? = null
    // Pinch меняет длину загруженного окна.
    var onRangeScale: ((Double, Double) -> Unit)? = null
    // Горизонтальное перетаскивание одним пальцем переносит окно.
    var onRangePan: ((Double) -> Unit)? = null
    /**
     * Per-gesture state, reset on ACTION_DOWN; lastX moves with each pan step, while downX and
     * downY stay fixed to measure slop.
     */
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var dragged = false
    private var multiplePointers = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Converts the pinch focus to a 0..1 fraction of the plot width (48dp left margin,
            // 64dp total margins); for a 300dp plot, a focus at 198dp gives 150/300 = 0.5. The
            // floor of 1 avoids dividing by zero before layout.
            val horizontalPosition = ((detector.focusX - dp(48f)) /
                (width - dp(64f)).coerceAtLeast(1f)).toDouble().coerceIn(0.0, 1.0)
            onRangeScale?.invoke(detector.scaleFactor.toDouble(), horizontalPosition)
            return true
        }
    })

    init {
        contentDescription = UiLocalizer.ui("График восьми обхватов в сантиметрах. Нажмите точку для значений.")
        isClickable = true
    }
    private fun dp(value: Float) = value * density
    fun update(points: Map<String, List<MetricHistoryPoint>>, visible: Set<String>, start: LocalDate, end: LocalDate, message: String) {
        data = points.mapValues { (_, values) -> measurementWindowPoints(values, start, end) }
        enabled = visible.toSet()
        from = start
        to = end
        empty = message
        // Keeps a selection only while its date is still inside the new window.
        selected?.let { if (it !in start..end) selected = null }
        invalidate()
    }
    /**
     * Splits the width into one slot per day of the inclusive window and centres each date in its
     * slot; with from..to spanning 7 days, from maps to 0.5/7 of the plot width.
     */
    private fun x(date: LocalDate): Float = dp(48f) + (width - dp(64f)) *
        (ChronoUnit.DAYS.between(from, date).toFloat() + 0.5f) /
        (ChronoUnit.DAYS.between(from, to) + 1L).coerceAtLeast(1L)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val visible = circumferenceSeries.filter { it.key in enabled }
        val values = visible.flatMap { data[it.key].orEmpty() }
        text.textSize = 12f * resources.displayMetrics.scaledDensity
        text.color = if (AppAppearance.dark(context)) context.getColor(R.color.chart_label) else 0xFF536E8D.toInt()
        if (values.isEmpty()) {
            text.textAlign = Paint.Align.CENTER
            canvas.drawText(empty, width / 2f, height / 2f, text)
            return
        }
        // The y range pads the data by 10% of its spread, never below zero; values 80..90 give
        // 79..91.
        val rawMin = values.minOf { it.value }
        val rawMax = values.maxOf { it.value }
        // The floor of 2 keeps a flat or near-flat series from collapsing to a zero range.
        val span = (rawMax - rawMin).coerceAtLeast(2.0)
        val min = (rawMin - span * 0.10).coerceAtLeast(0.0)
        val max = rawMax + span * 0.10
        // For a single value of 50, min is 49.8, but visibleSpan is floored to 2, so the axis runs
        // from 49.8 up to 51.8.
        val visibleSpan = (max - min).coerceAtLeast(2.0)
        val left = dp(48f); val right = width - dp(16f); val top = dp(24f); val bottom = height - dp(44f)
        line.color = if (AppAppearance.dark(context)) context.getColor(R.color.chart_grid) else 0xFFD9E8F7.toInt()
        line.strokeWidth = dp(1f)
        text.textAlign = Paint.Align.RIGHT
        // Five grid lines from top (step 0, the highest label) to bottom; each label is vertically
        // centred on its line using ascent plus descent.
        for (step in 0..4) {
            val lineY = top + (bottom - top) * step / 4f
            canvas.drawLine(left, lineY, right, lineY, line)
            val value = min + (4 - step) * visibleSpan / 4.0
            canvas.drawText(formatCm(value), left - dp(6f), lineY - (text.ascent() + text.descent()) / 2f, text)
        }
        text.textAlign = Paint.Align.CENTER
        val total = ChronoUnit.DAYS.between(from, to)
        // Four date labels at 0, 1/3, 2/3 and the end of the window; distinct drops repeats for
        // short windows, so total 2 gives 0, 0, 1, 2, which becomes 0, 1, 2.
        val dateSteps = listOf(0L, total / 3L, 2L * total / 3L, total)
        dateSteps.distinct().forEach { step ->
            val date = from.plusDays(step)
            canvas.drawText(date.format(DateTimeFormatter.ofPattern("dd.MM")), x(date), height - dp(15f), text)
        }
        fun y(value: Double) = bottom - ((value - min) / visibleSpan * (bottom - top)).toFloat()
        canvas.save()
        // Clips to the plot, with 6dp of slack above and below so dots on the edge rows stay
        // whole.
        canvas.clipRect(left, top - dp(6f), right, bottom + dp(6f))
        selected?.let { date ->
            line.color = 0xFF9CB9D6.toInt()
            line.strokeWidth = dp(1f); canvas.drawLine(x(date), top, x(date), bottom, line)
        }
        visible.forEach { series ->
            val points = data[series.key].orEmpty()
            val path = Path()
            // Points are joined in list order, so the path follows whatever order
            // measurementWindowPoints returns.
            points.forEachIndexed { index, point ->
                if (index == 0) path.moveTo(x(point.date), y(point.value)) else path.lineTo(x(point.date), y(point.value))
            }
            line.color = AppAppearance.dataColor(context, series.color)
            line.strokeWidth = dp(2f)
            canvas.drawPath(path, line)
            dot.color = AppAppearance.dataColor(context, series.color)
            points.forEach { point ->
                canvas.drawCircle(x(point.date), y(point.value), dp(if (point.date == selected) 5.0f else 3.0f), dot)
            }
        }
        canvas.restore()
    }
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Масштабирование может начаться с двух почти неподвижных пальцев, поэтому
        // сначала передаём событие распознавателю, а только потом применяем pan/tap.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each new gesture starts as a potential tap with no drag and one pointer.
                downX = event.x; lastX = event.x; downY = event.y; dragged = false; multiplePointers = false
                // Прокрутка пользователя должна оставаться родительской, а жесты
                // масштабирования и горизонтального окна — принадлежать графику.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Returning true on down is what makes the view receive the rest of the gesture.
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Stays true until the next ACTION_DOWN, so after a second finger the gesture can
                // neither pan nor tap.
                multiplePointers = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Вертикальное движение одного пальца отдаётся прокрутке экрана,
                // горизонтальное перетаскивание одним пальцем переносит окно.
                if (event.pointerCount == 1 && !multiplePointers && !scaleDetector.isInProgress) {
                    val moveX = event.x - downX
                    val moveY = event.y - downY
                    // Only before any horizontal drag: a mostly vertical move past slop hands the
                    // gesture back to the parent for scrolling.
                    if (!dragged && abs(moveY) > touchSlop && abs(moveY) > abs(moveX)) {
                        parent?.requestDisallowInterceptTouchEvent(false)
                        return true
                    }
                    // Once horizontal movement passes slop, dragged stays set, and each move
                    // reports the delta since lastX as a fraction of plot width; 30px over a 300px
                    // plot reports 0.1.
                    if (dragged || abs(moveX) > touchSlop) {
                        dragged = true
                        val graphWidth = (width - dp(64f)).coerceAtLeast(1f)
                        onRangePan?.invoke(((event.x - lastX) / graphWidth).toDouble())
                        lastX = event.x
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // A tap requires the total movement on both axes to stay within slop.
                val movedDistance = abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop
                if (!dragged && !multiplePointers && !movedDistance) {
                    // Candidate dates come only from enabled series and lie inside the window;
                    // duplicates across series collapse before the nearest is chosen.
                    val candidates = circumferenceSeries.filter { it.key in enabled }.flatMap { data[it.key].orEmpty() }.map { it.date }.filter { it in from..to }
                    // The nearest date is picked by horizontal distance alone; with no candidates
                    // the tap is consumed without changing the selection.
                    val nearest = candidates.distinct().minByOrNull { abs(x(it) - event.x) } ?: return true
                    selected = nearest
                    // Series without a point on the chosen date are left out of the reported list,
                    // which keeps the circumferenceSeries order.
                    onSelected?.invoke(nearest, circumferenceSeries.filter { it.key in enabled }.mapNotNull { series -> data[series.key]?.firstOrNull { it.date == nearest }?.let { series to it.value } })
                    performClick()
                    invalidate()
                }
            }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Every event is consumed, so taps and drags never reach views beneath the chart.
        return true
    }
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
