/*
 * Loads sport icons from the app's assets and keeps the decoded bitmaps in a shared LruCache
 * capped at 4 MiB of bitmap memory. Each call wraps the cached bitmap in a new BitmapDrawable, so
 * per-drawable tinting does not change the cache.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import java.util.Locale

object ApprovedSportIcons {
    private val cache = object : LruCache<String, Bitmap>(4 * 1024 * 1024) { override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount }
    fun drawable(context: Context, kind: SportTypeCatalog.Kind, planned: Boolean = false): BitmapDrawable = synchronized(cache) {
        // The asset name is the kind's enum name lowercased, followed by _plan or _fact.webp.
        val name = "${kind.name.lowercase(Locale.ROOT)}_${if (planned) "plan" else "fact"}.webp"
        // decodeStream returns null for an undecodable asset, and requireNotNull then throws
        // instead of caching null.
        val bitmap = cache[name] ?: context.assets.open("approved_sports/$name").use { requireNotNull(BitmapDrawable::class.let { _ -> BitmapFactory.decodeStream(it) }) }.also { cache.put(name, it) }
        BitmapDrawable(context.resources, bitmap).apply {
            isFilterBitmap = true
            // In dark appearance, plan icons get a fixed tint and fact icons the brand blue.
            if (AppAppearance.dark(context)) setTint(if (planned) 0xFF29D8C6.toInt() else context.getColor(R.color.brand_blue))
        }
    }
}
