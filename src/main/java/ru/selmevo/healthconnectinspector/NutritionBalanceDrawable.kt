/*
 * Draws a rounded scale card for a NutritionBalance.Indicator, clipped to its corners. The
 * background comes from CalorieScaleArtwork when drawNight returns true, and otherwise from a
 * left-to-right gradient tinted toward the under and over colours. On top it draws small ticks, a
 * taller centre tick, dashes for incomplete or unknown data, and the marker through
 * BalanceScaleMarker. The border is stroked last, outside the clip. Colours are fixed at
 * construction, and setAlpha and setColorFilter are the only setters.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils

internal class NutritionBalanceDrawable(
    context: Context,
    private val indicator: NutritionBalance.Indicator
) : Drawable() {
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = AppTypography.typeface(context, 400) }
    /**
     * The alpha is kept apart from paint.alpha because each tint call sets paint.color, which
     * replaces the paint's alpha.
     */
    private var drawAlpha = 255
    private val surface = context.getColor(R.color.brand_surface)
    private val line = context.getColor(R.color.food_macro_border)
    private val border = context.getColor(R.color.brand_border)
    private val night = AppAppearance.dark(context)
    private val artwork = CalorieScaleArtwork(context)
    private val under = if (night) 0xFF5EEAD4.toInt() else 0xFF008695.toInt()
    private val over = if (night) 0xFFFDBA74.toInt() else 0xFFB15F21.toInt()
    /**
     * For UNDER and OVER, the brand ink is blended toward the state colour by 0.55 to 0.9; for
     * example, intensity 0.5 gives 0.725.
     */
    val inkColor = when (indicator.state) {
        NutritionBalance.State.UNKNOWN, NutritionBalance.State.PARTIAL -> context.getColor(R.color.brand_text_secondary)
        NutritionBalance.State.AT_TARGET -> context.getColor(R.color.brand_blue)
        else -> ColorUtils.blendARGB(context.getColor(R.color.brand_ink), if (indicator.state == NutritionBalance.State.UNDER) under else over, 0.55f + 0.35f * indicator.intensity)
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        val neutral = indicator.state == NutritionBalance.State.UNKNOWN || indicator.state == NutritionBalance.State.PARTIAL
        // Night mode keeps the gradient tint faint at 0.13 to 0.23, while day mode uses 0.5 to
        // 1.0.
        val intensity = if (night) 0.13f + indicator.intensity * 0.1f else 0.5f + indicator.intensity * 0.5f
        val leftColor = if (neutral) surface else ColorUtils.blendARGB(surface, if (night) under else 0xFFCDF8F4.toInt(), intensity)
        val rightColor = if (neutral) surface else ColorUtils.blendARGB(surface, if (night) over else 0xFFFFE1D5.toInt(), intensity)
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // The inset is half a dp so that the 1 dp border stroke, centred on this rectangle, stays
        // inside the bounds.
        val artworkBounds = RectF(0.5f * density, 0.5f * density, width - 0.5f * density, height - 0.5f * density)
        val artworkShape = Path().apply { addRoundRect(artworkBounds, 10f * density, 10f * density, Path.Direction.CW) }
        canvas.clipPath(artworkShape)
        paint.style = Paint.Style.FILL
        paint.alpha = drawAlpha
        if (!artwork.drawNight(canvas, artworkBounds, paint)) {
            paint.shader = LinearGradient(0f, 0f, width, 0f, intArrayOf(leftColor, surface, rightColor), null, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, width, height, paint)
            // The shader is cleared so that the ticks and dashes below draw in plain colour.
            paint.shader = null
        }
        tint(line)
        paint.strokeWidth = density * 0.6f
        // This loop draws 24 short ticks at steps of one twenty-fifth of the width; no index lands
        // on the middle, so the centre tick is drawn separately.
        for (index in 1 until 25) {
            val x = width * index / 25
            canvas.drawLine(x, height - 6 * density, x, height - 2 * density, paint)
        }
        val center = width * 0.5f
        canvas.drawLine(center, height - 12 * density, center, height - 2 * density, paint)
        if (indicator.incomplete || indicator.state == NutritionBalance.State.UNKNOWN) {
            // The dashes start at the marker and run to the right edge, or start at the left edge
            // when the position is null; each dash is 4 dp long, repeats every 7 dp, and the last
            // one is cut at the width.
            var x = indicator.position?.times(width) ?: 0f
            tint(line)
            while (x < width) {
                canvas.drawLine(x, height - 8 * density, (x + 4 * density).coerceAtMost(width), height - 3 * density, paint)
                x += 7 * density
            }
        }
        indicator.position?.let { coordinate ->
            BalanceScaleMarker.draw(canvas, paint, coordinate * width, height, density, inkColor, night, indicator.incomplete)
        }
        canvas.restore()
        canvas.save()
        // The translation is applied again because restore undid it, and the border is drawn here
        // so the clip does not cut its outer half.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        tint(border)
        canvas.drawRoundRect(artworkBounds, 10f * density, 10f * density, paint)
        paint.style = Paint.Style.FILL
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    private fun tint(color: Int) {
        // The colour's own alpha is scaled by drawAlpha; for example, an opaque colour at
        // drawAlpha 128 gets alpha 128.
        paint.color = ColorUtils.setAlphaComponent(color, Color.alpha(color) * drawAlpha / 255)
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
