package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A programme's banner, fetched from the backend by its path; until then (or on failure) the card's own background shows. */
class ProgramBannerView(activity: Activity, private val scope: CoroutineScope, private val sizePx: Int = 600) : ImageView(activity) {
    init {
        scaleType = ScaleType.CENTER_CROP
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun load(path: String?) {
        // A blank path (no banner for this programme) keeps the plain card.
        if (path.isNullOrBlank()) return
        val url = if (path.startsWith("http")) path else AppConfig.API_BASE_URL + path
        scope.launch {
            val bitmap = try { withContext(Dispatchers.IO) { fetch(url) } } catch (_: Exception) { null }
            bitmap?.let(::setImageBitmap)
        }
    }

    private fun fetch(url: String): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        return try {
            if (connection.responseCode !in 200..299) return null
            val bytes = connection.inputStream.use { it.readBytes() }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Halve the sample size until the wider side fits the requested size.
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= sizePx) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** Fades the card's surface colour over the banner's left part so the text stays readable. */
        fun homeTextScrim(context: Context): Drawable {
            val surface = context.getColor(R.color.brand_surface)
            return GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(surface, Color.argb(170, Color.red(surface), Color.green(surface), Color.blue(surface)), Color.TRANSPARENT),
            )
        }
    }
}
