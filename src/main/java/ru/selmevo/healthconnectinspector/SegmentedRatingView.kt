/*
 * A custom View that draws one cell per value from minimum to 10, optionally in descending order,
 * and lets the user pick one by touch or through accessibility actions. Every change goes through
 * choose, which ignores input while disabled, clamps the value, redraws, notifies the callback and
 * rewrites the rating line of contentDescription. Touch positions are mapped to values by
 * RatingCells.valueAt using the same minimum and ordering that onDraw lays out. Accessibility
 * services see the view as an integer SeekBar whose range runs from minimum to 10.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * When reversed is true the leftmost cell is 10. The initial value is not clamped.
 */
class SegmentedRatingView(context: Context, private val reversed: Boolean, initial: Int?, private val minimum: Int = 0, private val changed: (Int) -> Unit) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    var rating: Int? = initial; private set
    init {
        // A minimum outside 0..10 throws IllegalArgumentException at construction.
        require(minimum in 0..10)
        isClickable = true
        isFocusable = true
    }

    /**
     * Clamps, so 12 becomes 10 and with minimum 3 a 1 becomes 3. The callback fires even when the
     * value is unchanged.
     */
    fun choose(value: Int) {
        if (!isEnabled) return
        rating = value.coerceIn(minimum, 10)
        invalidate()
        changed(rating!!)
        // Keeps only the first line of the existing description before appending, so repeated
        // choices replace the "n/10" line instead of stacking.
        contentDescription = (contentDescription?.toString()?.substringBefore('\n') ?: "") + "\n$rating/10"
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // There are 11 − minimum cells; with minimum 0 each cell is width/11.
        val width = width.toFloat() / (11 - minimum)
        for (index in 0..(10 - minimum)) {
            val value = if (reversed) 10 - index else index + minimum
            val selected = rating == value
            val left = index * width + 2 * density
            val right = (index + 1) * width - 2 * density
            val top = (height.toFloat() - 32 * density) / 2
            paint.style = Paint.Style.FILL
            // Hue is 12 × (10 − value), so 10 is drawn red (0°) and 0 green (120°); the selected
            // cell gets more saturation.
            paint.color = Color.HSVToColor(floatArrayOf(12F * (10 - value), if (selected) .24F else .13F, .98F))
            canvas.drawRoundRect(left, top, right, top + 32 * density, 5 * density, 5 * density, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = (if (selected) 3 else 1) * density
            paint.color = if (selected) context.getColor(R.color.brand_blue) else Color.TRANSPARENT
            canvas.drawRoundRect(left, top, right, top + 32 * density, 5 * density, 5 * density, paint)
            paint.style = Paint.Style.FILL
            paint.textAlign = Paint.Align.CENTER
            paint.color = context.getColor(R.color.illustrated_ink)
            paint.textSize = 12 * resources.displayMetrics.scaledDensity
            paint.isFakeBoldText = selected
            // Offsetting by half of ascent plus descent centres the text vertically in the view.
            canvas.drawText(value.toString(), (left + right) / 2, height / 2F - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Stops a scrolling parent from taking over the gesture while the finger drags
                // across cells.
                parent?.requestDisallowInterceptTouchEvent(true)
                // coerceAtLeast(1) avoids dividing by a zero width before layout.
                val next = RatingCells.valueAt(event.x / width.coerceAtLeast(1), reversed, minimum)
                if (rating != next) choose(next)
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Every event is consumed while enabled, including ones not handled above.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.SeekBar"
        // A null rating is reported as the minimum.
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, minimum.toFloat(), 10F, (rating ?: minimum).toFloat()))
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean = when (action) {
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> { choose((rating ?: minimum) + 1); true }
        // From a null rating, forward gives minimum + 1 and backward gives minimum; choose clamps
        // at both ends.
        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> { choose((rating ?: minimum + 1) - 1); true }
        // Reports success only when arguments exist; the float progress is truncated toward zero
        // before clamping.
        AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id -> arguments?.let { choose(it.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE).toInt()) } != null
        else -> super.performAccessibilityAction(action, arguments)
    }
}
