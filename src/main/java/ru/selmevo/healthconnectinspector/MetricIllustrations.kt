/*
 * Paints a metric card background: a rounded backing, then a bitmap clipped to an inset rounded
 * rectangle, then a thin border, with an optional grayscale filter. apply and applyRightCrop both
 * go through one private apply, which maps a Scene to a HomeReferenceArt part, fetches its bitmap
 * and replaces the view's background with a new IllustrationDrawable. The grayscale flag lives on
 * that drawable, is carried over when the background is replaced, and is toggled later through
 * setGrayscale. onBoundsChange computes the clip path and rectangles on each size change, and draw
 * only reads them.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

internal object MetricIllustrations {
    enum class Scene(
        val column: Int,
        val row: Int,
    ) {
        STEPS(0, 0),
        SLEEP(1, 0),
        DISTANCE(0, 1),
        RESTING_HEART(1, 1),
        WORKOUT(0, 2),
        WEIGHT(1, 2),
    }

    fun apply(
        view: View,
        scene: Scene,
    ) {
        apply(view, scene, rightCrop = false)
    }

    /**
     * Instead of stretching the whole bitmap into the inset area, this keeps the bitmap's right
     * side or its vertical middle so the aspect ratio is kept.
     */
    fun applyRightCrop(
        view: View,
        scene: Scene,
    ) {
        apply(view, scene, rightCrop = true)
    }

    private fun apply(
        view: View,
        scene: Scene,
        rightCrop: Boolean,
    ) {
        // The when must cover every Scene, so adding a constant needs a branch here.
        val part = when (scene) {
            Scene.STEPS -> HomeReferenceArt.Part.STEPS
            Scene.SLEEP -> HomeReferenceArt.Part.SLEEP
            Scene.DISTANCE -> HomeReferenceArt.Part.DISTANCE
            Scene.RESTING_HEART -> HomeReferenceArt.Part.HEART
            Scene.WORKOUT -> HomeReferenceArt.Part.WORKOUT
            Scene.WEIGHT -> HomeReferenceArt.Part.WEIGHT
        }
        // Режим оттенков серого переносится с предыдущей иллюстрации.
        val grayscale = (view.background as? IllustrationDrawable)?.grayscale ?: false
        // A new drawable is built on every call, so any earlier drawable's bounds and state are
        // dropped except the copied grayscale flag.
        view.background = IllustrationDrawable(
            bitmap = HomeReferenceArt.bitmap(view.context, part),
            density = view.resources.displayMetrics.density,
            borderColor = view.context.getColor(R.color.metric_outline_blue),
            borderWidth = 0.6f * view.resources.displayMetrics.density,
            rightCrop = rightCrop,
            backingColor = if (AppAppearance.dark(view.context)) {
                // В тёмной теме подложка берёт цвет поверхности.
                view.context.getColor(R.color.brand_surface)
            } else {
                Color.WHITE
            },
        ).also { it.grayscale = grayscale }
    }

    fun setGrayscale(
        view: View,
        grayscale: Boolean,
    ) {
        // Состояние живёт в Drawable; если иллюстрация ещё не установлена,
        // ничего не делаем.
        (view.background as? IllustrationDrawable)?.let {
            // invalidateSelf forces a redraw, because the flag is read only in draw.
            it.grayscale = grayscale
            it.invalidateSelf()
        }
    }

    /**
     * Draws into its own bounds: a backing filled with backingColor and rounded by 7.5 dp, the
     * bitmap inset by 4 dp and clipped to a 5 dp radius, and a border on top.
     */
    private class IllustrationDrawable(
        private val bitmap: Bitmap,
        private val density: Float,
        private val borderColor: Int,
        private val borderWidth: Float,
        private val rightCrop: Boolean,
        private val backingColor: Int,
    ) : Drawable() {
        // Полная десатурация через ColorMatrix, альфа при этом сохраняется.
        var grayscale = false

        /**
         * One Paint is reused for the backing, bitmap and border, which is why draw resets shader,
         * alpha, filter and style between steps.
         */
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private val source = Rect()
        private val target = RectF()
        private val artBounds = RectF()
        private val clip = Path()
        /**
         * Set through setAlpha; the border sets its colour after the alpha, so opacity reaches
         * only the backing and the bitmap.
         */
        private var opacity = 255

        override fun onBoundsChange(bounds: Rect) {
            target.set(bounds)
            artBounds.set(target)

            // Иллюстрация рисуется с отступом и обрезается по скруглённому контуру.
            artBounds.inset(4f * density, 4f * density)
            clip.reset()
            clip.addRoundRect(artBounds, 5f * density, 5f * density, Path.Direction.CW)

            // The clip path is rebuilt even for empty bounds, but source is left as it was; draw
            // returns early on an empty target in any case.
            if (bounds.width() <= 0 || bounds.height() <= 0) return
            if (!rightCrop) {
                source.set(0, 0, bitmap.width, bitmap.height)
                return
            }

            // Если битмап шире области, берётся его правая часть нужной ширины;
            // иначе он обрезается по вертикали по центру.
            val destinationAspect = artBounds.width() / artBounds.height()
            val sourceAspect = bitmap.width.toFloat() / bitmap.height
            // Example: for an area of 400×200 (aspect 2) and a bitmap of 1000×400 (aspect 2.5),
            // the width is 800 and x runs 200..1000. For a 600×400 bitmap (aspect 1.5), the height
            // is 300, the top is 50, and y runs 50..350.
            if (sourceAspect > destinationAspect) {
                val width = (bitmap.height * destinationAspect).toInt()
                    .coerceIn(1, bitmap.width)
                val right = bitmap.width - width
                source.set(right, 0, bitmap.width, bitmap.height)
            } else {
                val height = (bitmap.width / destinationAspect).toInt()
                    .coerceIn(1, bitmap.height)
                val top = ((bitmap.height - height) / 2).coerceAtLeast(0)
                source.set(0, top, bitmap.width, top + height)
            }
        }

        override fun draw(canvas: Canvas) {
            if (target.isEmpty) return

            paint.shader = null
            paint.color = backingColor
            paint.alpha = opacity
            canvas.drawRoundRect(
                target,
                7.5f * density,
                7.5f * density,
                paint,
            )

            canvas.save()
            canvas.clipPath(clip)
            paint.shader = null
            paint.alpha = opacity
            // Around the bitmap, draw sets the filter to the gray filter or null and then clears
            // it, so a filter passed to setColorFilter is replaced here.
            paint.colorFilter = if (grayscale) grayFilter else null
            canvas.drawBitmap(bitmap, source, artBounds, paint)
            paint.colorFilter = null
            canvas.restore()

            // Рамка поверх иллюстрации.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            paint.color = borderColor
            // Insetting by half the stroke keeps the whole border line inside the bounds.
            val stroke = RectF(target).also {
                it.inset(borderWidth / 2f, borderWidth / 2f)
            }
            canvas.drawRoundRect(stroke, 7.5f * density, 7.5f * density, paint)
            // Restores the fill style and backing colour for the next draw.
            paint.style = Paint.Style.FILL
            paint.color = backingColor
        }

        override fun setAlpha(alpha: Int) {
            opacity = alpha.coerceIn(0, 255)
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        @Deprecated("Drawable opacity is no longer used by Android")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * Saturation 0 maps each colour to gray; one instance is shared by every drawable.
     */
    private val grayFilter: ColorMatrixColorFilter =
        ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
}
