/*
 * Draws a fading trail that runs around a rounded rectangle. phase, from 0 to 1, places the head
 * along the contour, and 28 short segments follow behind it with falling alpha. Because setting
 * phase invalidates the drawable, an animator only needs to update that value each frame.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

private class FadingContourDrawable(
    color: Int,
    strokeWidth: Float,
    private val cornerRadius: Float
) : Drawable() {
    private val path = Path()
    private val measure = PathMeasure()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        this.strokeWidth = strokeWidth
        this.color = color
    }

    var phase = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        // The half-stroke inset keeps the whole stroke inside bounds.
        val inset = paint.strokeWidth / 2
        path.reset()
        path.addRoundRect(
            bounds.left + inset,
            bounds.top + inset,
            bounds.right - inset,
            bounds.bottom - inset,
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
        measure.setPath(path, true)
        val length = measure.length
        if (length <= 0f) return
        val head = phase * length
        // Each segment is 1.25% of the perimeter, so the tail covers 35%. For example, a perimeter
        // of 400 px gives 5 px segments and a 140 px tail.
        val segment = length * 0.0125f
        repeat(28) { index ->
            paint.alpha = 255 - index * 8
            val end = head - index * segment
            drawWrappedSegment(canvas, end - segment, end, length)
        }
    }

    private fun drawWrappedSegment(canvas: Canvas, start: Float, end: Float, length: Float) {
        // Kotlin's % keeps the dividend's sign, so negative offsets are shifted up by one length.
        // For example, −10 on a 400 perimeter becomes 390, and a segment from 390 to 5 wraps past
        // the path start and is drawn in two pieces.
        var from = start % length
        var to = end % length
        if (from < 0f) from += length
        if (to < 0f) to += length
        val piece = Path()
        if (from <= to) {
            measure.getSegment(from, to, piece, true)
        } else {
            measure.getSegment(from, length, piece, true)
            measure.getSegment(0f, to, piece, true)
        }
        canvas.drawPath(piece, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
