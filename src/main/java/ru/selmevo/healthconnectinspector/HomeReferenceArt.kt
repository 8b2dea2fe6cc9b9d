/*
 * Supplies cropped bitmaps of home-screen metric artwork for each tile, chosen by part, dark theme
 * and the signed-in user's sex. Decoded drawables are cached in masters, and the results are
 * cached in crops. A few part and sex combinations use a dedicated drawable that is returned
 * whole. All other parts are cut out of a shared reference image, or out of a night star image, by
 * scaling the part's area to the decoded size.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect

object HomeReferenceArt {
    /**
     * Theme and sex are part of the key because both change which drawable backs the same part.
     */
    private data class CropKey(val part: Part, val night: Boolean, val female: Boolean)

    // Areas are in the coordinate space of the 887x1774 reference artwork.
    enum class Part(val area: Rect) {
        /**
         * Each Rect is (left, top, right, bottom) with right and bottom exclusive, so STEPS spans
         * 272x212; PHYSICAL and RECOVERY are narrow vertical strips at the sides.
         */
        STEPS(Rect(156, 282, 428, 494)),
        SLEEP(Rect(461, 282, 731, 494)),
        DISTANCE(Rect(156, 516, 428, 717)),
        HEART(Rect(461, 516, 731, 717)),
        WORKOUT(Rect(156, 739, 428, 958)),
        WEIGHT(Rect(461, 739, 731, 958)),
        PHYSICAL(Rect(47, 346, 122, 958)),
        RECOVERY(Rect(767, 346, 839, 958)),
        ABS(Rect(44, 1294, 429, 1587)),
        FAT_BURNING(Rect(457, 1294, 841, 1587)),
    }

    /**
     * Keyed by drawable id and theme, so each theme decodes its own copy; entries are never
     * removed in this code.
     */
    private val masters = mutableMapOf<Pair<Int, Boolean>, Bitmap>()
    private val crops = mutableMapOf<CropKey, Bitmap>()

    /**
     * A missing user or any other sex value counts as not female.
     */
    fun female(): Boolean = AuthSession.user?.sex == "female"

    /**
     * Only these four combinations have dedicated drawables; their decoded bitmap is used as is,
     * without cropping by area.
     */
    private fun variant(part: Part, female: Boolean): Int? = when {
        female && part == Part.STEPS -> R.drawable.home_metric_steps_female
        female && part == Part.WORKOUT -> R.drawable.home_metric_workout_female
        female && part == Part.PHYSICAL -> R.drawable.home_metric_load_female
        !female && part == Part.SLEEP -> R.drawable.home_metric_sleep_male
        else -> null
    }

    /**
     * Both caches are plain mutable maps, so the lock keeps concurrent callers from decoding or
     * inserting at the same time.
     */
    @Synchronized
    fun bitmap(context: Context, part: Part): Bitmap {
        // Theme and sex are read on every call, so a theme or account change selects a different
        // cache entry rather than a stale bitmap.
        val night = AppAppearance.dark(context)
        val female = female()
        val key = CropKey(part, night, female)
        return crops.getOrPut(key) {
            variant(part, female)?.let { resource ->
                masters.getOrPut(resource to night) {
                    BitmapFactory.decodeResource(context.resources, resource, BitmapFactory.Options().apply { inScaled = false })
                }
            } ?: run {
                // At night only these six parts switch to the star artwork; SLEEP, WORKOUT, ABS
                // and FAT_BURNING keep the reference image.
                val themedResource = if (night && part in setOf(Part.STEPS, Part.DISTANCE, Part.HEART, Part.WEIGHT, Part.PHYSICAL, Part.RECOVERY)) {
                    R.drawable.home_art_stars
                } else {
                    R.drawable.home_art_reference
                }
                // inScaled = false keeps the file's pixel size; for a 1774x3548 master, STEPS
                // starts at x = 156*1774/887 = 312 with width 856-312 = 544.
                val master = masters.getOrPut(themedResource to night) {
                    BitmapFactory.decodeResource(context.resources, themedResource, BitmapFactory.Options().apply { inScaled = false })
                }
                // Scale the reference-space area to the decoded bitmap's actual size.
                Bitmap.createBitmap(
                    master,
                    (part.area.left * master.width / 887f).toInt(),
                    (part.area.top * master.height / 1774f).toInt(),
                    (part.area.right * master.width / 887f).toInt() - (part.area.left * master.width / 887f).toInt(),
                    (part.area.bottom * master.height / 1774f).toInt() - (part.area.top * master.height / 1774f).toInt(),
                )
            }
        }
    }
}
