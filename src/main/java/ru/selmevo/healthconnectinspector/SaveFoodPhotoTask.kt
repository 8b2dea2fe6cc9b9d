/*
 * Saves a captured food photo as a local draft for the current account. It builds a full JPEG at
 * quality 85 and a small Base64 preview, then packs them with the regions into a JSON payload. In
 * whole-photo mode the payload is marked as such. Otherwise it also carries one encoded image for
 * each region. The store keeps the payload and preview under the request id.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.time.OffsetDateTime

import kotlin.math.max
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun FoodDiaryActivity.saveFoodPhoto(
    source: Bitmap,
    regions: JSONArray,
    wholeMode: Boolean,
) {
    val high =
        ByteArrayOutputStream().use {
            source.compress(Bitmap.CompressFormat.JPEG, 85, it)
            it.toByteArray()
        }
    // Preview fits into 240 px on the longer side and is never upscaled.
    val ratio = (240f / max(source.width, source.height)).coerceAtMost(1f)
    val preview =
        Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).roundToInt().coerceAtLeast(1),
            (source.height * ratio).roundToInt().coerceAtLeast(1),
            true,
        ).let { scaled ->
            try {
                ByteArrayOutputStream().use {
                    scaled.compress(Bitmap.CompressFormat.JPEG, 70, it)
                    Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
                }
            } finally {
                // The scaled bitmap can be the source object itself. In that case it is not
                // recycled, so the caller's bitmap stays usable.
                if (scaled !== source) scaled.recycle()
            }
        }
    val payload =
        JSONObject()
            .put("requestId", id)
            .put("date", (photoDate ?: OffsetDateTime.parse(captured).toLocalDate()).toString())
            .put("capturedAt", captured)
            .put("regions", regions)
            .put("image", Base64.encodeToString(high, Base64.NO_WRAP))
    if (wholeMode) {
        payload.put("mode", "whole_photo")
    } else {
        payload.put("regionImages", FoodRegionImages.encode(source, regions))
    }
    FoodDiaryStore(this).use { it.put(id, account, payload, preview) }
}
