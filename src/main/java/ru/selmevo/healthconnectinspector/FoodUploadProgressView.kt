package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

/** Indeterminate bar shown while a food request is processed: a segment sweeping along a track. */
class FoodUploadProgressView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        paint.color = 0xFFD4E4F8.toInt()
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        // One sweep every 1.4 s; the segment is a third of the track and enters from the left.
        val phase = SystemClock.uptimeMillis() % 1400 / 1400f
        val segment = width / 3f
        val start = -segment + phase * (width + segment)
        paint.color = 0xFF008BFF.toInt()
        rect.set(start.coerceAtLeast(0f), 0f, (start + segment).coerceAtMost(width.toFloat()), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        // Redraws only while shown; a GONE view is not drawn, so the loop stops by itself.
        if (isShown) postInvalidateOnAnimation()
    }
}
