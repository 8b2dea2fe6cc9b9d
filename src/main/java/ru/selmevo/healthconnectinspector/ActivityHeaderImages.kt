/*
 * Builds a fixed-size header ImageView showing a picture for an activity name, taken from bundled
 * assets. The name is matched against a JSON mapping that is loaded once and kept in memory. When
 * no name matches exactly, the sport kind from SportTypeCatalog picks the image through the kinds
 * table. Decoded bitmaps are shared between calls through a size-limited cache. fitRight can later
 * pin any such view's image to its right edge.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject

object ActivityHeaderImages {
    private data class Entry(val id: Int, val name: String, val file: String)

    /**
     * Maps a kind name to the catalog_n of a mapping entry; several kinds share one image, and
     * kinds not listed here fall back to id 70 in view.
     */
    private val kinds = mapOf(
        "RUN" to 1, "WALK" to 2, "STAIRS" to 46, "TRACK_RUN" to 1, "TREADMILL" to 79,
        "TRAIL_RUN" to 3, "ULTRA_RUN" to 3, "VIRTUAL_RUN" to 79, "HIKE" to 55,
        "EXPEDITION" to 14, "NAVIGATION" to 58, "TRACKING" to 55, "TRIATHLON" to 8,
        "CYCLING" to 4, "MTB" to 5, "GRAVEL" to 96, "EMTB" to 5, "CYCLOCROSS" to 5,
        "INDOOR_BIKE" to 78, "BIKE_COMMUTE" to 4, "BIKE_TOUR" to 4, "POOL_SWIM" to 6,
        "OPEN_SWIM" to 7, "SCUBA" to 19, "APNEA" to 20, "SUP" to 23, "KAYAK" to 22,
        "ROW" to 64, "INDOOR_ROW" to 77, "WAKEBOARD" to 67, "SURF" to 66, "SAIL" to 62,
        "SAIL_RACE" to 62, "SKI" to 10, "XC_CLASSIC" to 9, "XC_SKATE" to 9,
        "SNOWBOARD" to 11, "BACKCOUNTRY_SKI" to 125, "BACKCOUNTRY_SNOWBOARD" to 11,
        "SNOWSHOE" to 69, "ICE_SKATE" to 12, "ROLLER" to 13, "STRENGTH" to 15,
        "YOGA" to 17, "PILATES" to 18, "BREATHWORK" to 89, "CARDIO" to 80,
        "ELLIPTICAL" to 48, "HIIT" to 50, "STAIR_STEPPER" to 49, "GOLF" to 30,
        "FISH" to 24, "HORSEBACK" to 45, "BOULDERING" to 54, "INDOOR_CLIMB" to 54,
        "CLIMB" to 54, "RACKET" to 28, "PADEL" to 29, "TENNIS" to 25,
        "BADMINTON" to 27, "WINDSURF" to 61, "KITESURF" to 60, "SPEARFISH" to 21,
        "PUSHUP" to 84, "BALL" to 31, "BASKETBALL" to 32, "VOLLEYBALL" to 33,
        "BOXING" to 71, "DANCE" to 47, "SNORKEL" to 65,
    )

    /**
     * Lowercases, folds ё to е, collapses each run of non-letter, non-digit characters into one
     * space and trims, so "Бег — трейл!" becomes "бег трейл".
     */
    private fun normalize(s: String) = s.lowercase()
        .replace('ё', 'е')
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

    fun view(context: Context, raw: String): ImageView {
        // The mapping is parsed only on the first call; a missing asset or key throws from here.
        val entries = this.entries ?: run {
            val root = JSONObject(context.assets.open("activity_headers_v2/mapping.json").bufferedReader().use { it.readText() })
            val activities = root.getJSONArray("activities")
            List(activities.length()) { i ->
                val item = activities.getJSONObject(i)
                Entry(item.getInt("catalog_n"), normalize(item.getString("name_ru")), item.getString("primary_image"))
            }
        }.also { this.entries = it }
        val key = normalize(raw)
        // Exact name match first, otherwise fall back to the image of the sport kind
        val entry = entries.firstOrNull { it.name == key }
            ?: entries.first { it.id == (kinds[SportTypeCatalog.kind(raw).name] ?: 70) }
        // Files starting with ../ are resolved from the assets root instead of the
        // activity_headers_v2 folder.
        val path = if (entry.file.startsWith("../")) entry.file.removePrefix("../") else "activity_headers_v2/${entry.file}"
        // A failed decode gives null, which is not cached and leaves the view without an image.
        val bitmap = bitmaps[entry.file] ?: context.assets.open(path).use { BitmapFactory.decodeStream(it) }?.also { bitmaps.put(entry.file, it) }
        val d = context.resources.displayMetrics.density
        return ImageView(context).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // At density 2 this is 250 by 190 px with a 24 px right margin.
            layoutParams = LinearLayout.LayoutParams((125 * d).toInt(), (95 * d).toInt()).apply { rightMargin = (12 * d).toInt() }
        }
    }

    fun fitRight(view: ImageView) {
        view.scaleType = ImageView.ScaleType.MATRIX
        fun update() {
            val bitmap = view.drawable ?: return
            if (view.width <= 0 || view.height <= 0 || bitmap.intrinsicWidth <= 0 || bitmap.intrinsicHeight <= 0) return
            // For a 200x100 view and a 100x100 image, scale is min(2, 1) = 1, so the image shifts
            // 100 px right and 0 down.
            val scale = minOf(view.width / bitmap.intrinsicWidth.toFloat(), view.height / bitmap.intrinsicHeight.toFloat())
            view.imageMatrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate(view.width - bitmap.intrinsicWidth * scale, (view.height - bitmap.intrinsicHeight * scale) / 2f)
            }
        }
        // Width and height are zero before the first layout, so the matrix is recomputed after
        // layout changes.
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> update() }
        view.post { update() }
    }

    private var entries: List<Entry>? = null
    /**
     * sizeOf counts KiB, so the budget is about 24 MiB, with each bitmap counting at least 1.
     */
    private val bitmaps = object : LruCache<String, Bitmap>(24 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = (value.allocationByteCount / 1024).coerceAtLeast(1)
    }
}
