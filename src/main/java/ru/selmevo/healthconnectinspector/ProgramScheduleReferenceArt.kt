/*
 * Serves crops of the schedule reference drawable, caching the decoded image and each Part crop
 * per dark-mode flag. The call-to-action calendar has its bluish pixels cleared.
 * transparentChevron builds a separately cached chevron whose pixels close to its corner colour
 * become transparent.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect

object ProgramScheduleReferenceArt {
    enum class Part(val area: Rect) {
        HERO(Rect(0, 108, 887, 370)),
        CALENDAR(Rect(61, 462, 137, 538)),
        CLOCK(Rect(58, 868, 137, 947)),
        CHEVRON(Rect(793, 478, 832, 535)),
        SUMMARY_CALENDAR(Rect(65, 1464, 146, 1551)),
        DOWN_CHEVRON(Rect(545, 1388, 584, 1424)),
        CTA_CALENDAR(Rect(258, 1623, 310, 1673))
    }

    private val masters = LinkedHashMap<Boolean, Bitmap>()
    private val cache = LinkedHashMap<Pair<Part, Boolean>, Bitmap>()
    /**
     * Holds one cleared chevron per dark flag, kept apart from cache, which stores the opaque
     * CHEVRON crop.
     */
    private val transparentChevrons = LinkedHashMap<Boolean, Bitmap>()

    /**
     * Both public methods lock the same object monitor. transparentChevron can therefore call
     * bitmap while holding the lock, and the maps are never touched by two threads at once.
     */
    @Synchronized
    fun transparentChevron(context: Context): Bitmap {
        val palette = AppAppearance.dark(context)
        return transparentChevrons.getOrPut(palette) {
            val source = bitmap(context, Part.CHEVRON)
            // The top-left pixel is taken as the background colour to clear
            val background = source.getPixel(0, 0)
            // Copying leaves the cached CHEVRON crop untouched and gives a mutable bitmap for
            // setPixel.
            source.copy(Bitmap.Config.ARGB_8888, true).also { result ->
                for (y in 0 until result.height) {
                    for (x in 0 until result.width) {
                        val pixel = result.getPixel(x, y)
                        // Distance is the largest single-channel difference, with alpha ignored.
                        // Against a background of (240, 240, 245), a pixel of (220, 232, 250)
                        // differs by at most 20 and is cleared, while (200, 240, 245) differs by
                        // 40 and stays.
                        val distance = maxOf(
                            kotlin.math.abs(Color.red(pixel) - Color.red(background)),
                            kotlin.math.abs(Color.green(pixel) - Color.green(background)),
                            kotlin.math.abs(Color.blue(pixel) - Color.blue(background))
                        )
                        if (distance <= 28) result.setPixel(x, y, Color.TRANSPARENT)
                    }
                }
            }
        }
    }

    @Synchronized
    fun bitmap(context: Context, part: Part): Bitmap {
        val key = part to AppAppearance.dark(context)
        return cache.getOrPut(key) {
            val palette = AppAppearance.dark(context)
            val master = masters.getOrPut(palette) {
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.program_schedule_reference,
                    BitmapFactory.Options().apply { inScaled = false }
                )
            }
            val area = part.area
            val cropped = Bitmap.createBitmap(master, area.left, area.top, area.width(), area.height())
            // Uses the same bluish-background test as the detail art; every other part is returned
            // as the unmodified crop.
            if (part == Part.CTA_CALENDAR) {
                // Make the bluish background pixels transparent
                val result = cropped.copy(Bitmap.Config.ARGB_8888, true)
                for (y in 0 until result.height) {
                    for (x in 0 until result.width) {
                        val pixel = result.getPixel(x, y)
                        if (Color.red(pixel) < 190 && Color.blue(pixel) - Color.red(pixel) > 55) {
                            result.setPixel(x, y, Color.TRANSPARENT)
                        }
                    }
                }
                result
            } else {
                cropped
            }
        }
    }
}
