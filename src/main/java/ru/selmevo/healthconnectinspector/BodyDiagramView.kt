/*
 * Draws a body illustration and overlays eight numbered blue markers showing where measurements
 * are taken. The illustration is scaled to the view's full height and centred horizontally. The
 * markers sit at fixed fractions of the whole view, not of the illustration's bounds. One Paint,
 * given its typeface in init, is reused for circles and labels, so its style and colour are set
 * again for each marker.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View

private class BodyDiagramView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val illustration: Drawable = context.getDrawable(R.drawable.body_measurements_illustration_v2)!!
    init {
        paint.typeface = AppTypography.typeface(context, 600)
        contentDescription = UiLocalizer.ui("Схема тела: восемь пронумерованных мест замера")
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Keeps the drawable's aspect ratio: an intrinsic 300×600 at height 1200 gives targetW
        // 600.
        val targetW = (height.toFloat() * illustration.intrinsicWidth / illustration.intrinsicHeight).toInt()
        val left = (width - targetW) / 2
        illustration.setBounds(left, 0, left + targetW, height)
        illustration.draw(canvas)
        val scale = resources.displayMetrics.density
        // Measurement points as fractions of the view's width and height
        listOf(
            0.5f to 0.145f, 0.5f to 0.250f, 0.5f to 0.320f,
            0.22f to 0.290f, 0.5f to 0.430f, 0.5f to 0.520f,
            0.37f to 0.630f, 0.65f to 0.790f
        ).forEachIndexed { index, point ->
            val cx = width * point.first; val cy = height * point.second
            paint.style = Paint.Style.FILL
            paint.color = 0xFF007AFF.toInt()
            // Radius is 10 dp, converted with display density.
            canvas.drawCircle(cx, cy, 10f * scale, paint)
            paint.color = Color.WHITE
            // Label size is 12 sp, so it follows the user's font scale.
            paint.textSize = 12f * resources.displayMetrics.scaledDensity
            paint.textAlign = Paint.Align.CENTER
            // Ascent is negative, so subtracting half of ascent+descent moves the baseline to
            // centre the digit on cy.
            val y = cy - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText((index + 1).toString(), cx, y, paint)
        }
    }
}
