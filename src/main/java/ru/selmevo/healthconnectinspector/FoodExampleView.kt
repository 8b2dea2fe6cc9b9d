/*
 * Draws a static example of the portion screen: a meal photo with two outlined portions, each
 * marked by a numbered badge, above two panels that mimic a portion slider and quantity buttons.
 * The photo is decoded once at construction. onMeasure fixes a 3:2 shape, and onDraw scales the
 * canvas so that every coordinate is in 600×400 units. All drawing goes through one shared Paint
 * that each helper reconfigures. The order of calls in onDraw matters, because drawPanel never
 * sets the paint style and relies on drawContour leaving it as FILL.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Photo of a meal with two outlined portions and the matching portion panels, drawn in a
 * fixed 600×400 coordinate space and scaled to the view size.
 */
class FoodExampleView(context: Context) : View(context) {
    private val photo: Bitmap = BitmapFactory.decodeResource(
        resources,
        R.drawable.food_menu_example,
        BitmapFactory.Options().apply {
            // Decodes at half width and half height, a quarter of the pixels. The bitmap is
            // stretched into the 600×400 frame anyway.
            inSampleSize = 2
            inScaled = false
        }
    )
    /**
     * FILTER_BITMAP_FLAG smooths the photo when it is scaled. This single instance is mutated by
     * every draw step.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val blue = Color.rgb(37, 99, 235)
    private val teal = Color.rgb(0, 150, 136)

    init {
        // The picture is drawn, not built from child views, so this description is the only text
        // exposed to accessibility services.
        contentDescription = UiLocalizer.ui(
            "Пример: гамбургер выделен синим, съедено 75 процентов; кола выделена бирюзовым, 100 процентов, 2 стакана."
        )
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored and the height follows the 600:400 ratio. For example, a
        // width of 900 gives a height of 600.
        setMeasuredDimension(width, (width * 2f / 3f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Each axis is scaled on its own, so a parent that forces another height distorts the
        // drawing instead of cropping it.
        canvas.scale(width / 600f, height / 400f)
        val clip = Path().apply {
            addRoundRect(RectF(0f, 0f, 600f, 400f), 22f, 22f, Path.Direction.CW)
        }
        // Rounds the corners of everything drawn afterwards, including the photo, with a 22-unit
        // radius.
        canvas.clipPath(clip)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        // A null source rectangle takes the whole bitmap and stretches it over the full frame.
        canvas.drawBitmap(photo, null, RectF(0f, 0f, 600f, 400f), paint)

        // The points are flat x,y pairs in frame units. The first pair also places the numbered
        // badge.
        drawContour(canvas, blue, floatArrayOf(75f, 87f, 103f, 53f, 156f, 39f, 222f, 44f, 277f, 62f, 304f, 107f, 325f, 123f, 315f, 169f, 305f, 217f, 276f, 240f, 131f, 246f, 81f, 228f, 65f, 175f, 65f, 120f), "1")
        drawContour(canvas, teal, floatArrayOf(383f, 34f, 392f, 22f, 510f, 22f, 528f, 34f, 524f, 100f, 511f, 230f, 501f, 239f, 409f, 239f, 397f, 225f, 385f, 100f), "2")
        // Each panel is 268 wide, so they span 20–288 and 312–580.
        drawPanel(canvas, 20f, blue, "Порция 1 · съедено 75%", 75, 1)
        drawPanel(canvas, 312f, teal, "Порция 2 · съедено 100%", 100, 2)
        canvas.restore()
    }

    private fun drawContour(canvas: Canvas, color: Int, points: FloatArray, label: String) {
        val path = Path().apply {
            moveTo(points[0], points[1])
            // Starts at index 2 because the first pair was consumed by moveTo. The array must hold
            // an even count of at least two values.
            for (i in 2 until points.size step 2) lineTo(points[i], points[i + 1])
            close()
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = color
        canvas.drawPath(path, paint)
        // Leaves the style as FILL for the badge and for the later panel drawing.
        paint.style = Paint.Style.FILL
        canvas.drawCircle(points[0], points[1], 13f, paint)
        paint.color = Color.WHITE
        paint.textSize = 17f
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = AppTypography.typeface(context, 700)
        // The 6-unit baseline shift roughly centres the 17-unit text inside the 13-radius badge.
        canvas.drawText(label, points[0], points[1] + 6f, paint)
    }

    private fun drawPanel(canvas: Canvas, left: Float, color: Int, title: String, percent: Int, quantity: Int) {
        val right = left + 268f
        paint.color = Color.rgb(248, 251, 255)
        canvas.drawRoundRect(RectF(left, 276f, right, 384f), 14f, 14f, paint)
        paint.color = Color.rgb(11, 31, 56)
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = AppTypography.typeface(context, 400)
        paint.textSize = 17f
        canvas.drawText(title, left + 12f, 301f, paint)
        paint.color = Color.rgb(203, 213, 225)
        canvas.drawRoundRect(RectF(left + 14f, 319f, right - 14f, 323f), 2f, 2f, paint)
        // The track runs from left+14 to right−14, which is 240 units long. For example, 75% at
        // left 20 gives 20+14+180 = 214.
        val handle = left + 14f + 240f * percent / 100f
        paint.color = color
        canvas.drawRoundRect(RectF(left + 14f, 319f, handle, 323f), 2f, 2f, paint)
        canvas.drawCircle(handle, 321f, 7f, paint)

        paint.color = Color.rgb(226, 232, 240)
        // These are three 32-wide button boxes. The glyphs below are centred at each box's offset
        // + 16: 28, 198 and 240.
        listOf(12f, 182f, 224f).forEach { x ->
            canvas.drawRoundRect(RectF(left + x, 339f, left + x + 32f, 373f), 7f, 7f, paint)
        }
        paint.color = Color.rgb(11, 31, 56)
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 19f
        canvas.drawText("−", left + 28f, 363f, paint)
        canvas.drawText("+", left + 198f, 363f, paint)
        canvas.drawText("×", left + 240f, 363f, paint)
        paint.textSize = 17f
        // Centred between the minus box and the plus box.
        canvas.drawText("× $quantity шт.", left + 112f, 363f, paint)
    }
}
