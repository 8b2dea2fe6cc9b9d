/*
 * Fades the image in from its left edge: onDraw locates the scaled image, then masks it with a
 * transparent-to-white horizontal gradient in DST_IN mode, caching that gradient until its span
 * moves.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.widget.ImageView

class FeatheredWorkoutArtworkView(context: Context) : ImageView(context) {
    private val mask = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private val imageBounds = RectF()
    /**
     * NaN equals nothing, so the first onDraw always builds the shader.
     */
    private var gradientStart = Float.NaN
    private var gradientEnd = Float.NaN

    override fun onDraw(canvas: Canvas) {
        val drawable = drawable ?: return
        imageBounds.set(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        imageMatrix.mapRect(imageBounds)
        val start = imageBounds.left.coerceAtLeast(0f)
        // Fade covers 30% of the view width from the image edge: width 1000 with image left at -40
        // gives start 0, end 300.
        val end = (start + width * 0.30f).coerceAtMost(width.toFloat())
        if (end <= start) return super.onDraw(canvas)
        if (gradientStart != start || gradientEnd != end) {
            gradientStart = start
            gradientEnd = end
            mask.shader = LinearGradient(
                start,
                0f,
                end,
                0f,
                Color.TRANSPARENT,
                Color.WHITE,
                Shader.TileMode.CLAMP,
            )
        }
        // The offscreen layer confines the DST_IN mask to the image just drawn rather than
        // whatever lies behind the view.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), mask)
        canvas.restoreToCount(layer)
    }
}
