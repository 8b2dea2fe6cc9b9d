/*
 * Cuts fixed pixel rectangles out of one reference drawable. It caches both the decoded image and
 * each crop per AppAppearance dark flag, so repeated calls return the same bitmaps.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect

object ProgramDetailReferenceArt {
    enum class Part(val area: Rect) {
        HERO(Rect(0, 108, 887, 572)),
        CALENDAR(Rect(60, 592, 134, 670)),
        CLOCK(Rect(332, 592, 407, 670)),
        LEVEL(Rect(98, 711, 145, 761)),
        EQUIPMENT(Rect(565, 707, 628, 761)),
        CHEVRON(Rect(797, 1074, 832, 1130)),
        INFO_CALENDAR(Rect(62, 1447, 139, 1538)),
        CTA_CALENDAR(Rect(253, 1611, 315, 1677))
    }

    private val masters = LinkedHashMap<Boolean, Bitmap>()
    private val crops = LinkedHashMap<Pair<Part, Boolean>, Bitmap>()

    /**
     * Synchronized because the caches are plain LinkedHashMaps.
     */
    @Synchronized
    fun bitmap(context: Context, part: Part): Bitmap {
        val key = part to AppAppearance.dark(context)
        return crops.getOrPut(key) {
            val palette = AppAppearance.dark(context)
            val master = masters.getOrPut(palette) {
                // inScaled = false keeps the source pixel size, so the Part rectangles line up at
                // any screen density.
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.program_detail_reference,
                    BitmapFactory.Options().apply { inScaled = false }
                )
            }
            val area = part.area
            var cropped = Bitmap.createBitmap(master, area.left, area.top, area.width(), area.height())
            // createBitmap returns an immutable bitmap, so a mutable copy is made for setPixel. A
            // pixel counts as background when red is under 190 and blue exceeds red by more than
            // 55: (90, 140, 200) is cleared, while (230, 230, 255) is kept.
            if (part == Part.CTA_CALENDAR) {
                // Make the bluish background pixels transparent
                cropped = cropped.copy(Bitmap.Config.ARGB_8888, true)
                for (y in 0 until cropped.height) {
                    for (x in 0 until cropped.width) {
                        val pixel = cropped.getPixel(x, y)
                        val background = Color.red(pixel) < 190 &&
                            Color.blue(pixel) - Color.red(pixel) > 55
                        if (background) cropped.setPixel(x, y, Color.TRANSPARENT)
                    }
                }
            }
            cropped
        }
    }
}
