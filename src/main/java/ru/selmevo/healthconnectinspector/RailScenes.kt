package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Bitmap

/** Picks the rail artwork for a bar view, or null for views without one. */
internal object RailScenes {
    /**
     * Only these two bar ids have artwork. Any other id, including a new bar, gets null until it
     * has a branch here.
     */
    fun bitmap(context: Context, viewId: Int): Bitmap? = when (viewId) {
        R.id.physicalLoadBar -> HomeReferenceArt.bitmap(
            context,
            HomeReferenceArt.Part.PHYSICAL,
        )
        R.id.recoveryScoreBar -> HomeReferenceArt.bitmap(
            context,
            HomeReferenceArt.Part.RECOVERY,
        )
        else -> null
    }
}
