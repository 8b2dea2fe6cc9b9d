/*
 * Horizontal slider with steps 0 to 10: onDraw places the thumb proportionally along an inset
 * track, and onTouchEvent turns the touch position into the nearest step, calling the callback and
 * redrawing only when the step actually changes.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

internal class FinishFeedbackSlider(
    context: Context,
    initial: Int,
    private val changed: (Int) -> Unit,
) : View(context) {
    /**
     * Starting value is clamped, so out-of-range input shows as 0 or 10.
     */
    var value = initial.coerceIn(0, 10)
        private set
    private val density = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD7E9FA.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF087EFF.toInt() }
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF087EFF.toInt() }
    private val thumbOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    init {
        isClickable = true
        isFocusable = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        val trackHeight = 4f * density
        val inset = 12f * density
        val right = width - inset
        // Skips drawing when the view is narrower than both insets together.
        if (right <= inset) return
        canvas.drawRoundRect(inset, centerY - trackHeight, right, centerY + trackHeight, trackHeight, trackHeight, track)
        val x = inset + (right - inset) * value / 10f
        if (value > 0) {
            // Fill end is kept at least one corner radius past the inset, so small values still
            // draw a visible rounded segment.
            canvas.drawRoundRect(inset, centerY - trackHeight, x.coerceAtLeast(inset + trackHeight), centerY + trackHeight, trackHeight, trackHeight, fill)
        }
        canvas.drawCircle(x, centerY, 10f * density, thumb)
        canvas.drawCircle(x, centerY, 10f * density, thumbOutline)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_UP -> {
                // Stops the parent intercepting the drag until the finger lifts.
                parent?.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP)
                val inset = 12f * density
                val right = width - inset
                // Span is floored at 1 so a very narrow view never divides by zero or a negative.
                val fraction = ((event.x - inset) / (right - inset).coerceAtLeast(1f)).coerceIn(0f, 1f)
                // E.g. width 224 at density 1: span 200, touch at x 75 gives fraction 0.315,
                // rounded to step 3.
                val next = kotlin.math.round(fraction * 10f).toInt()
                if (next != value) {
                    value = next
                    changed(value)
                    invalidate()
                }
                // Reports one click per completed gesture, on lift.
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                return true
            }
            else -> return super.onTouchEvent(event)
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
