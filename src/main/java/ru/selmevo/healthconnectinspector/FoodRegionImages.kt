/*
 * Cuts each polygon region out of a bitmap and returns it as a Base64 JPEG tile. Point coordinates
 * are fractions of the bitmap size. Each tile is cropped to its polygon's bounds and scaled down
 * so its longer side is at most 640 pixels, and the area outside the polygon stays light grey.
 * Results are returned in input order with ids starting at 1.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object FoodRegionImages {
    @Throws(JSONException::class)
    fun encode(source: Bitmap, regions: JSONArray): JSONArray {
        val paths = (0 until regions.length()).map { index ->
            val points = regions.getJSONObject(index).getJSONArray("points")
            Path().apply {
                for (point in 0 until points.length()) {
                    val pair = points.getJSONArray(point)
                    // Coordinates are fractions of the image, so x = 0.5 on a 1000-pixel-wide
                    // bitmap becomes 500.
                    val x = pair.getDouble(0).toFloat() * source.width
                    val y = pair.getDouble(1).toFloat() * source.height
                    if (point == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }
        }
        return JSONArray().apply {
            paths.forEachIndexed { index, path ->
                val id = index + 1
                val bounds = RectF()
                path.computeBounds(bounds, true)
                // A region 2 pixels or less in either dimension aborts the whole encode with
                // IllegalArgumentException.
                require(bounds.width() > 2f && bounds.height() > 2f) { "Область $id слишком мала" }
                // Bounds of 1280×800 give scale 0.5 and a 640×400 tile; 300×200 keeps scale 1,
                // since tiles are never enlarged but are padded to at least 32 pixels.
                val scale = min(1f, 640f / max(bounds.width(), bounds.height()))
                val tile = Bitmap.createBitmap(
                    ceil(bounds.width() * scale).toInt().coerceAtLeast(32),
                    ceil(bounds.height() * scale).toInt().coerceAtLeast(32),
                    Bitmap.Config.ARGB_8888
                )
                try {
                    Canvas(tile).apply {
                        drawColor(Color.rgb(235, 235, 235))
                        // Scaling first means the translation is in source pixels, which moves the
                        // bounds' top-left corner to the tile origin; the clip path then stays in
                        // source coordinates.
                        scale(scale, scale)
                        translate(-bounds.left, -bounds.top)
                        clipPath(path)
                        drawBitmap(source, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                    }
                    val jpeg = ByteArrayOutputStream().use { output ->
                        tile.compress(Bitmap.CompressFormat.JPEG, 85, output)
                        output.toByteArray()
                    }
                    put(JSONObject().put("id", id).put("image", Base64.encodeToString(jpeg, Base64.NO_WRAP)))
                } finally {
                    // Frees the tile's pixel memory even if compression or JSON building throws.
                    tile.recycle()
                }
            }
        }
    }
}
