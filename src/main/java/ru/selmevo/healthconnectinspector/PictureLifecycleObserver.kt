/*
 * Pauses the shared animated drawable when the owner stops, and resumes it on start only if the
 * playing flag is set. A null drawable makes both calls do nothing.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.drawable.AnimatedImageDrawable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

internal class PictureLifecycleObserver(
    private val drawable: Ref.ObjectRef<AnimatedImageDrawable?>,
    private val playing: Ref.BooleanRef,
) : DefaultLifecycleObserver {
    override fun onStop(owner: LifecycleOwner) {
        drawable.element?.stop()
    }

    override fun onStart(owner: LifecycleOwner) {
        if (playing.element) drawable.element?.start()
    }
}
