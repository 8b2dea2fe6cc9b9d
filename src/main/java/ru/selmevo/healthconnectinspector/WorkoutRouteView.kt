/*
 * Draws a workout route as a line scaled to fit the view, with lettered markers at its start and
 * end. The points are projected once, at construction: x is longitude in radians, and y is the
 * negated Mercator y, so north is at the top. onDraw fits the points' bounding box inside padding
 * while keeping the aspect ratio. It breaks the line wherever the segment changes or the route
 * wraps across the antimeridian. append adds a title, this view and a map button to a container
 * when the route has at least two points.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.tan

import org.json.JSONObject

class WorkoutRouteView(context: Context, route: JSONObject) : View(context) {
    /**
     * optDouble gives NaN for a missing or non-numeric coordinate, so the finiteness check also
     * drops incomplete points.
     */
    private val points = buildList {
        val source = route.optJSONArray("points")
        for (index in 0 until (source?.length() ?: 0)) {
            val item = source?.optJSONObject(index) ?: continue
            val latitude = item.optDouble("lat")
            val longitude = item.optDouble("lon")
            if (!latitude.isFinite() || !longitude.isFinite() || abs(latitude) > 90 || abs(longitude) > 180) continue
            // Mercator y tends to infinity at the poles, so latitude is clamped to ±85°: for
            // example, 0° maps to ln(tan(π/4)) = 0 and 85° maps to about 3.13.
            val clamped = latitude.coerceIn(-85.0, 85.0)
            val mercatorY = ln(tan(Math.PI / 4 + Math.toRadians(clamped) / 2))
            // y is negated because screen y grows downward; segment defaults to 0 when absent.
            add(
                Point(
                    Math.toRadians(longitude),
                    -mercatorY,
                    item.optInt("segment")
                )
            )
        }
    }
    /**
     * One Paint serves both the line and the markers, so onDraw resets its style and color before
     * each use.
     */
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 5 * resources.displayMetrics.density
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.size < 2) return

        val padding = 20 * resources.displayMetrics.density
        val minX = points.minOf { it.x }
        val minY = points.minOf { it.y }
        // The floor of 1e-8 avoids division by zero when every point shares an x or a y, such as a
        // purely north–south route.
        val width = (points.maxOf { it.x } - minX).coerceAtLeast(1e-8)
        val routeHeight = (points.maxOf { it.y } - minY).coerceAtLeast(1e-8)
        // The smaller ratio wins so that both axes fit, which keeps the route's shape undistorted.
        val scale = minOf(
            (this.width - 2 * padding) / width,
            (height - 2 * padding) / routeHeight
        )

        // The leftover space on each axis is split equally, which centers the route.
        fun screenX(point: Point): Float =
            ((this.width - width * scale) / 2 + (point.x - minX) * scale).toFloat()

        fun screenY(point: Point): Float =
            ((height - routeHeight * scale) / 2 + (point.y - minY) * scale).toFloat()

        val path = Path()
        // A new subpath starts on a segment change or when the route crosses the antimeridian.
        points.forEachIndexed { index, point ->
            if (index == 0 || point.segment != points[index - 1].segment ||
                abs(point.x - points[index - 1].x) > Math.PI
            ) path.moveTo(screenX(point), screenY(point)) else path.lineTo(screenX(point), screenY(point))
        }
        // The style is set back to STROKE because the marker code below leaves it at FILL after
        // the previous draw.
        pen.style = Paint.Style.STROKE
        pen.color = context.getColor(R.color.brand_blue)
        canvas.drawPath(path, pen)

        pen.style = Paint.Style.FILL
        val density = resources.displayMetrics.density
        fun drawMarker(point: Point, letter: String) {
            val x = screenX(point)
            val y = screenY(point)
            pen.color = context.getColor(R.color.brand_blue)
            canvas.drawCircle(x, y, 12 * density, pen)
            pen.color = Color.WHITE
            pen.textSize = 12 * density
            pen.textAlign = Paint.Align.CENTER
            pen.typeface = AppTypography.typeface(context, 700)
            // Shifting the baseline 4dp down roughly centers the text vertically in the circle.
            canvas.drawText(letter, x, y + 4 * density, pen)
        }
        val first = points.first()
        val last = points.last()
        // Ends closer than the 12dp marker radius on both axes, as in a loop, share one "A/B"
        // marker so they don't overlap.
        val sameMarker = abs(screenX(first) - screenX(last)) < 12 * density &&
            abs(screenY(first) - screenY(last)) < 12 * density
        if (sameMarker) drawMarker(first, "A/B") else {
            drawMarker(first, "A")
            drawMarker(last, "B")
        }
    }

    companion object {
        fun append(context: Context, container: LinearLayout, route: JSONObject?) {
            if (route == null) return
            // This counts raw array entries rather than valid points, so a route with invalid
            // entries can still add a view that draws nothing.
            val count = route.optJSONArray("points")?.length() ?: 0
            if (count < 2) return
            container.visibility = android.view.View.VISIBLE
            val title = TextView(context).apply {
                // Only the source "phone_gps" is labeled as the phone fallback; any other value is
                // labeled as the main source.
                val source = if (route.optString("source") == "phone_gps")
                    "GPS телефона (резерв)" else "основной источник"
                text = UiLocalizer.format(
                    context,
                    "Схема маршрута · {0}",
                    UiLocalizer.ui(source)
                )
                setTextColor(context.getColor(R.color.brand_ink))
                // These paddings and the button margins are raw pixels, while the view and button
                // sizes are scaled by density.
                setPadding(0, 16, 0, 8)
            }
            container.addView(title)
            container.addView(
                WorkoutRouteView(context, route),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (220 * context.resources.displayMetrics.density).toInt()
                )
            )
            val mapButton = ImageButton(context).apply {
                setImageResource(R.drawable.ic_workout_map)
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.brand_ink))
                contentDescription = UiLocalizer.ui("Открыть маршрут на Google Maps")
                setPadding(12, 12, 12, 12)
                // The dialog receives the same route JSON that this view draws.
                setOnClickListener { WorkoutMapDialog(context, route).show() }
            }
            container.addView(
                mapButton,
                LinearLayout.LayoutParams(
                    (48 * context.resources.displayMetrics.density).toInt(),
                    (48 * context.resources.displayMetrics.density).toInt()
                ).apply { topMargin = 8; bottomMargin = 8 }
            )
        }
    }

    /**
     * x and y are projected units that are scaled at draw time; points with different segment
     * values are never joined.
     */
    private data class Point(val x: Double, val y: Double, val segment: Int)
}
