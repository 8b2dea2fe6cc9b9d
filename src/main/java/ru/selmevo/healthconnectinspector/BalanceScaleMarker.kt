/*
 * Draws a downward triangle 18 dp wide and 8 dp tall, with its tip 3 dp above bottom at x. It
 * first draws a contrast outline, dark navy at night and white otherwise, then draws the shape in
 * color, filled or, when partial, only stroked. The paint's style, width, join and color are
 * restored afterwards.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

object BalanceScaleMarker {
    fun draw(canvas: Canvas, paint: Paint, x: Float, bottom: Float, density: Float, color: Int, night: Boolean, partial: Boolean = false) {
        val y = bottom - 3 * density
        val path = Path().apply {
            moveTo(x - 9 * density, y - 8 * density)
            lineTo(x + 9 * density, y - 8 * density)
            lineTo(x, y)
            close()
        }
        val previousStyle = paint.style
        val previousWidth = paint.strokeWidth
        val previousJoin = paint.strokeJoin
        val previousColor = paint.color
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE
        // A partial marker gets a 4 dp outline under its 2 dp colored stroke, so 1 dp of contrast
        // shows on each side.
        paint.strokeWidth = (if (partial) 4f else 2f) * density
        paint.color = if (night) 0xFF10223A.toInt() else Color.WHITE
        canvas.drawPath(path, paint)
        paint.color = color
        paint.style = if (partial) Paint.Style.STROKE else Paint.Style.FILL
        paint.strokeWidth = 2f * density
        canvas.drawPath(path, paint)
        paint.style = previousStyle
        paint.strokeWidth = previousWidth
        paint.strokeJoin = previousJoin
        paint.color = previousColor
    }
}
