package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exercise cards. The bundled art covers the common movements; every other exercise gets a plain
 * rounded card, so a page or row never stays empty.
 */
object ExerciseCardImages {
    // Catalog and core ids of the same movement share one picture.
    private val pictures = mapOf(
        "squat" to R.drawable.library_squat_approved,
        "bodyweight_squat" to R.drawable.library_squat_approved,
        "pushup" to R.drawable.library_pushup_approved,
        "push_up" to R.drawable.library_pushup_approved,
        "wall_pushup" to R.drawable.library_wall_approved,
        "wall_push_up" to R.drawable.library_wall_approved,
        "plank" to R.drawable.library_plank_approved,
        "forearm_plank" to R.drawable.library_plank_approved,
        "sit_to_stand" to R.drawable.library_chair_approved,
    )

    /**
     * All cards are still pictures, so pages show the illustration note, not the playback one.
     */
    fun hasStaticCard(context: Context, id: String): Boolean = true

    suspend fun load(context: Context, id: String, maxPx: Int = 720): Drawable? = withContext(Dispatchers.IO) {
        pictures[id]?.let(context::getDrawable) ?: GradientDrawable().apply {
            setColor(0xFFE1F3FF.toInt())
            cornerRadius = maxPx / 16f
            // A 4:3 card no wider than maxPx.
            setSize(maxPx, maxPx * 3 / 4)
        }
    }
}
