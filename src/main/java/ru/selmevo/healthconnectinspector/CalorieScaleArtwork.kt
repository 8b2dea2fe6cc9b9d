package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/** Night background of the calorie scales; in the light theme the callers draw their own gradient. */
internal class CalorieScaleArtwork(private val context: Context) {
    private val night by lazy { BitmapFactory.decodeResource(context.resources, R.drawable.home_calorie_night) }

    fun drawNight(canvas: Canvas, bounds: RectF, paint: Paint): Boolean {
        if (!AppAppearance.dark(context)) return false
        val bitmap = night ?: return false
        canvas.drawBitmap(bitmap, null, bounds, paint)
        return true
    }
}
