/*
 * Draws a small stroked icon for a category string on a 24-by-24 unit grid, scaled to whatever
 * bounds the drawable is given. The paint is built once and reused for every draw; setAlpha and
 * setColorFilter change that shared paint and request a redraw.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class SyncCategoryIcon(private val category: String, color: Int) : Drawable() {
    /**
     * The stroke width is in grid units, so at 48-pixel bounds the 1.8 stroke becomes 3.6 pixels.
     */
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // The final restore undoes this save, so the translate and scale never leak to the
        // caller's canvas; bounds 48 by 48 at left 10 give a translate of 10 and a scale of 2.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        val path = Path()
        when (category) {
            "steps" -> {
                // Each shoe is rotated about its own pivot inside its own save and restore pair,
                // so the second rotation starts from the unrotated grid instead of adding to the
                // first.
                canvas.save(); canvas.rotate(-18f, 7f, 9f)
                canvas.drawRoundRect(4f, 2f, 10f, 12f, 3f, 3f, pen)
                canvas.drawRoundRect(5f, 15f, 9f, 19f, 2f, 2f, pen); canvas.restore()
                canvas.save(); canvas.rotate(18f, 17f, 14f)
                canvas.drawRoundRect(14f, 7f, 20f, 17f, 3f, 3f, pen)
                canvas.drawRoundRect(15f, 20f, 19f, 23f, 1.5f, 1.5f, pen); canvas.restore()
                canvas.drawPath(path, pen)
            }
            "distance" -> {
                path.moveTo(3f, 12f); path.lineTo(21f, 12f)
                path.moveTo(7f, 8f); path.lineTo(3f, 12f); path.lineTo(7f, 16f)
                path.moveTo(17f, 8f); path.lineTo(21f, 12f); path.lineTo(17f, 16f)
                canvas.drawPath(path, pen)
            }
            "sleep" -> {
                path.moveTo(16f, 3f)
                path.cubicTo(3f, 0f, 0f, 18f, 12f, 21f)
                path.cubicTo(17f, 22f, 21f, 18f, 21f, 15f)
                path.cubicTo(12f, 19f, 8f, 8f, 16f, 3f); path.close()
                canvas.drawPath(path, pen)
            }
            "pulse" -> {
                path.moveTo(12f, 21f)
                path.cubicTo(8f, 17f, 2f, 13f, 2f, 8f)
                path.cubicTo(2f, 2f, 9f, 1f, 12f, 6f)
                path.cubicTo(15f, 1f, 22f, 2f, 22f, 8f)
                path.cubicTo(22f, 13f, 16f, 17f, 12f, 21f); path.close()
                canvas.drawPath(path, pen)
            }
            else -> {
                // Any string not matched above, including a different capitalisation, falls
                // through to this shape.
                path.moveTo(5f, 21f); path.lineTo(5f, 3f); path.lineTo(20f, 3f)
                path.lineTo(17f, 8f); path.lineTo(20f, 13f); path.lineTo(5f, 13f)
                canvas.drawPath(path, pen)
            }
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) { pen.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { pen.colorFilter = colorFilter; invalidateSelf() }
    /**
     * Reported as translucent because the stroked outlines leave most of the bounds transparent.
     */
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * The intrinsic size equals the grid, so at natural size one grid unit maps to one pixel.
     */
    override fun getIntrinsicWidth(): Int = 24
    override fun getIntrinsicHeight(): Int = 24
}
