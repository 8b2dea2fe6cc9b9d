/*
 * Replaces the spanned text with a drawable. Its width comes from the bounds, or from the
 * intrinsic width when the bounds are unset, and it is drawn centred between the line's top and
 * bottom.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan

/** Draws the drawable in place of the spanned character, centred on the text line. */
class CenteredIconSpan(private val drawable: Drawable) : ReplacementSpan() {
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        drawable.bounds.width().takeIf { it > 0 } ?: drawable.intrinsicWidth.coerceAtLeast(0)

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        if (drawable.bounds.isEmpty) drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        canvas.save()
        // With a line top of 0, a bottom of 40 and a drawable 24 high, the offset is 8.
        canvas.translate(x, top + (bottom - top - drawable.bounds.height()) / 2f)
        drawable.draw(canvas)
        canvas.restore()
    }
}
