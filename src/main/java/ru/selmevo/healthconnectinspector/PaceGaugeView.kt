/*
 * Draws a half-circle pace gauge with a needle, tick marks, labels and an on-target status badge.
 * update() validates the incoming pace and goal and stores them with a status string. It skips the
 * call when nothing changed, and otherwise refreshes the accessibility text and requests a redraw.
 * onDraw then reads only that stored state plus freeMaxKmh. The single Paint and Path are shared
 * by every drawing step, so each step sets the style, colour, width and cap it needs and restores
 * the cap afterwards.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

internal class PaceGaugeView(context: Context) : View(context) {
    /**
     * With no target, a non-null value here puts the needle on a speed scale from 0 to this
     * maximum and switches the fallback target text. Setting it redraws the view.
     */
    var freeMaxKmh: Double? = null
        set(value) {
            field = value
            invalidate()
        }
    private var pace: Double? = null
    /**
     * Both bounds are finite and positive, but their order is not enforced, so drawing code uses
     * maxOf and minOf.
     */
    private var target: Pair<Double, Double>? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Used as the accessibility text when there is no pace, and compared in update() to detect
     * changes.
     */
    private var state = ""
    private val isRussian = AppLanguage.currentCode(context) == "ru"

    fun update(current: Double?, goal: Pair<Double, Double>?, status: String) {
        val safeCurrent = WorkoutPaceDisplay.value(current)
        // A goal with a NaN, infinite, zero or negative bound is dropped, so it is treated the
        // same as having no target.
        val safeGoal = goal?.takeIf {
            it.first.isFinite() && it.second.isFinite() && it.first > 0.0 && it.second > 0.0
        }
        // Returning early skips rebuilding contentDescription and invalidating when repeated
        // updates carry identical values.
        if (pace == safeCurrent && target == safeGoal && state == status) return
        pace = safeCurrent
        target = safeGoal
        state = status
        contentDescription = "${safeCurrent?.let { format(it) } ?: status} ${targetText()}"
        invalidate()
    }

    private fun format(value: Double): String {
        // Rounds to whole seconds before splitting, so 329.6 becomes 330 and then "5:30".
        val seconds = value.roundToInt()
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    private fun targetText(): String {
        // Equal bounds give one value; otherwise an en-dash range such as 300 and 330 becomes
        // "5:00–5:30".
        return target?.let {
            UiLocalizer.ui("Цель ") + format(it.first) +
                (if (it.first == it.second) "" else "–${format(it.second)}") + UiLocalizer.ui(" /км")
        } ?: if (freeMaxKmh != null) UiLocalizer.ui("Свободная тренировка") else UiLocalizer.ui("Целевой темп не задан")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until layout has given the view a size.
        if (width <= 0 || height <= 0) return
        val density = resources.displayMetrics.density
        // The layout is designed for 280 by 210 units, and scale is capped at density. For
        // example, 560x420 px at density 3 gives min(3, 2, 2) = 2.
        val scale = min(density, min(width / 280f, height / 210f))
        val cx = width / 2f
        val radius = min(cx - 24f * scale, 130f * scale)
        val cy = radius + 13f * scale
        val red = Color.rgb(177, 39, 48)
        val green = Color.rgb(22, 175, 91)
        val ink = context.getColor(R.color.brand_ink)
        val arc = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val inner = RectF(arc).apply { inset(18f * scale, 18f * scale) }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f * scale
        paint.color = 0xFFD3E3F8.toInt()
        // Canvas angles run clockwise from 3 o'clock, so starting at 180° and sweeping 180° traces
        // the upper half from left to right.
        canvas.drawArc(arc, 180f, 180f, false, paint)
        paint.style = Paint.Style.FILL
        val safeTarget = target
        if (safeTarget != null) {
            // The band extends 6.5 beyond each goal bound, with the lower edge clamped at 1.0.
            // Angle = 360 − fraction×180, so fraction 0 is the right end, 0.5 is the top and 1 is
            // the left end.
            val fast = maxOf(safeTarget.first, safeTarget.second) + 6.5
            val slow = (minOf(safeTarget.first, safeTarget.second) - 6.5).coerceAtLeast(1.0)
            val start = (360.0 - PaceGaugeScale.fraction(fast, safeTarget) * 180.0).toFloat()
            val end = (360.0 - PaceGaugeScale.fraction(slow, safeTarget) * 180.0).toFloat()
            drawSegment(arc, inner, canvas, start, end - start, if (pace == null) 0xFF91CFF5.toInt() else 0xFF36D979.toInt())
        }
        // 25 ticks spaced 7.5° apart exactly span 180°. Every fourth tick is major, giving 7 major
        // ticks 30° apart.
        repeat(25) { index ->
            val angle = Math.toRadians(180.0 + index * 7.5)
            val isMajor = index % 4 == 0
            val tick = (if (isMajor) 10f else 6f) * scale
            paint.color = if (isMajor) 0xFF636D9D.toInt() else 0xFFB8D0EF.toInt()
            paint.strokeWidth = scale
            canvas.drawLine(cx + cos(angle).toFloat() * (radius - 6f * scale), cy + sin(angle).toFloat() * (radius - 6f * scale),
                cx + cos(angle).toFloat() * (radius - 6f * scale - tick), cy + sin(angle).toFloat() * (radius - 6f * scale - tick), paint)
        }
        val value = pace
        // The needle needs a scale, so it is drawn only with a target or with freeMaxKmh.
        if (value != null && (safeTarget != null || freeMaxKmh != null)) {
            val fraction = if (safeTarget != null) PaceGaugeScale.fraction(value, safeTarget)
            else {
                // Seconds per km become km/h. For example, 360 s gives 10 km/h; with a maximum of
                // 20 the fraction is 0.5, pointing the needle straight up. requireNotNull is
                // needed because a mutable property cannot be smart-cast.
                val speed = 3600.0 / value
                (1.0 - speed / requireNotNull(freeMaxKmh)).coerceIn(0.0, 1.0)
            }
            val angle = Math.toRadians(360.0 - 180.0 * fraction)
            val color = if (safeTarget == null) context.getColor(R.color.brand_blue) else if (PaceGaugeScale.onTarget(value, safeTarget)) green else red
            // The tip sits 24 units inside the rim and the base sits at 44% of the radius. The two
            // base corners are offset ±5 units along the perpendicular (−sin, cos) to form a
            // triangle.
            val x = cx + cos(angle).toFloat() * (radius - 24f * scale)
            val y = cy + sin(angle).toFloat() * (radius - 24f * scale)
            val baseX = cx + cos(angle).toFloat() * (0.44f * radius)
            val baseY = cy + sin(angle).toFloat() * (0.44f * radius)
            paint.color = color
            paint.strokeWidth = 3f * scale
            paint.strokeCap = Paint.Cap.ROUND
            path.reset()
            path.moveTo(x, y)
            path.lineTo(baseX - sin(angle).toFloat() * 5f * scale, baseY + cos(angle).toFloat() * 5f * scale)
            path.lineTo(baseX + sin(angle).toFloat() * 5f * scale, baseY - cos(angle).toFloat() * 5f * scale)
            path.close()
            canvas.drawPath(path, paint)
            paint.color = ink
            canvas.drawCircle(baseX, baseY, 5f * scale, paint)
            // The cap is restored because the shared paint is reused for text and fills.
            paint.strokeCap = Paint.Cap.BUTT
        }
        paint.typeface = AppTypography.typeface(context, 700)
        drawText(canvas, pace?.let(::format) ?: "--", cx, cy + 8f * scale, 64f, scale, ink)
        paint.typeface = AppTypography.typeface(context, 400)
        // The side labels are the goal midpoint ±60 s. For example, (300, 330) gives a midpoint of
        // 315, with "6:15" on the left, "4:15" on the right and "5:15" at the top.
        val targetMid = safeTarget?.let { (it.first + it.second) / 2.0 }
        drawText(canvas, targetMid?.plus(60.0)?.let(::format) ?: UiLocalizer.ui("Медленно"), cx - radius + 18f * scale, cy + 20f * scale, 11f, scale)
        drawText(canvas, targetMid?.minus(60.0)?.let(::format) ?: UiLocalizer.ui("Быстро"), cx + radius - 18f * scale, cy + 20f * scale, 11f, scale)
        targetMid?.let { drawText(canvas, format(it), cx, cy - radius - 5f * scale, 11f, scale) }
        drawText(canvas, UiLocalizer.ui("мин/км"), cx, cy + 21f * scale, 12f, scale)
        if (value != null) drawText(canvas, UiLocalizer.ui("Текущий темп"), cx, cy + 37f * scale, 11f, scale)
        // The status badge needs both a pace and a target.
        if (value != null && safeTarget != null) {
            val ok = PaceGaugeScale.onTarget(value, safeTarget)
            val tone = if (ok) 0xFFD4FAE2.toInt() else 0xFFFFE2E2.toInt()
            val accent = if (ok) green else red
            val box = RectF(cx - 86f * scale, cy + 43f * scale, cx + 86f * scale, cy + 72f * scale)
            paint.color = tone
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(box, 12f * scale, 12f * scale, paint)
            paint.color = accent
            canvas.drawCircle(cx - 65f * scale, cy + 57f * scale, 9f * scale, paint)
            paint.color = Color.WHITE
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f * scale
            paint.strokeCap = Paint.Cap.ROUND
            path.reset()
            // Three points form a white check mark inside the accent circle.
            path.moveTo(cx - 69f * scale, cy + 57f * scale)
            path.lineTo(cx - 66f * scale, cy + 60f * scale)
            path.lineTo(cx - 61f * scale, cy + 53f * scale)
            canvas.drawPath(path, paint)
            paint.style = Paint.Style.FILL
            paint.strokeCap = Paint.Cap.BUTT
            paint.typeface = AppTypography.typeface(context, 700)
            val statusText = if (ok) UiLocalizer.ui("В целевом темпе") else UiLocalizer.ui("Вне целевого темпа")
            drawText(canvas, statusText, cx + 9f * scale, cy + 61f * scale, 12f, scale, accent)
        }
        paint.typeface = AppTypography.typeface(context, 400)
        drawText(canvas, targetText(), cx, cy + 87f * scale, 12f, scale)
        // This shares the badge text row, which is free because the badge is skipped whenever
        // there is no pace.
        if (value == null) drawText(canvas, UiLocalizer.ui("Текущий темп недоступен"), cx, cy + 61f * scale, 12f, scale)
    }

    // Fills the ring band between the outer and inner arcs.
    private fun drawSegment(arc: RectF, inner: RectF, canvas: Canvas, start: Float, sweep: Float, color: Int) {
        path.reset()
        // The outer arc runs forward and the inner arc runs back over the same angles, so closing
        // the path yields a filled band for either sign of sweep.
        path.arcTo(arc, start, sweep)
        path.arcTo(inner, start + sweep, -sweep)
        path.close()
        paint.color = color
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Text is centred horizontally on x, and y is the baseline.
     */
    private fun drawText(canvas: Canvas, text: String, x: Float, y: Float, size: Float, scale: Float, color: Int = context.getColor(R.color.brand_ink)) {
        paint.color = color
        paint.textSize = size * scale
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(text, x, y, paint)
    }
}
