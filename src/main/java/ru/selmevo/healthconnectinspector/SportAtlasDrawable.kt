/*
 * Draws one cell of a bitmap atlas cut into a 4×4 grid, scaled to fit and centred inside the
 * drawable's bounds. The cell rectangle is fixed from the index at construction, and each draw
 * maps it onto a letterboxed target rectangle. Alpha and colour filter changes go to the shared
 * paint and trigger a redraw.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

private class SportAtlasDrawable(
    private val atlas: android.graphics.Bitmap,
    index: Int,
) : Drawable() {
    /**
     * Integer division splits the atlas evenly, so index 5 on a 128×128 atlas gives column 1, row
     * 1, Rect(32, 32, 64, 64).
     */
    private val source = Rect(
        atlas.width * (index % 4) / 4,
        atlas.height * (index / 4) / 4,
        atlas.width * (index % 4 + 1) / 4,
        atlas.height * (index / 4 + 1) / 4,
    )
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun draw(canvas: Canvas) {
        // Skipping empty bounds also avoids dividing by a zero height below.
        if (bounds.isEmpty) return
        // Вписываем ячейку атласа 4×4 в границы по центру, сохраняя её пропорции.
        val sourceAspect = source.width().toFloat() / source.height().toFloat()
        val targetAspect = bounds.width().toFloat() / bounds.height().toFloat()
        val target = android.graphics.RectF(bounds)
        // With 100×50 bounds and a square cell, targetAspect 2 exceeds 1, so width becomes 50 and
        // left shifts by 25, giving 25..75.
        if (targetAspect > sourceAspect) {
            val width = target.height() * sourceAspect
            target.left += (target.width() - width) / 2f
            target.right = target.left + width
        } else {
            val height = target.width() / sourceAspect
            target.top += (target.height() - height) / 2f
            target.bottom = target.top + height
        }
        canvas.drawBitmap(atlas, source, target, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * A 32 px size is used when the host does not impose bounds.
     */
    override fun getIntrinsicWidth(): Int = 32
    override fun getIntrinsicHeight(): Int = 32
}
