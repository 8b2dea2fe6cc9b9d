/*
 * Loads an exercise card picture while its view is attached to a window and releases it on detach.
 * On attach it registers the lifecycle observer and starts a load in the owner's lifecycle scope.
 * A successful load sizes the frame to the picture's aspect ratio, and an animated picture also
 * shows the play button. The job, drawable and playing refs are shared with the observer and other
 * code, so detach can cancel the load and stop playback.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.drawable.AnimatedImageDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PictureAttachListener(
    private val owner: LifecycleOwner?,
    private val observer: PictureLifecycleObserver,
    private val job: Ref.ObjectRef<Job?>,
    private val checklist: PlanExerciseChecklist,
    private val id: String,
    private val image: ImageView,
    private val parent: LinearLayout,
    private val frame: FrameLayout,
    private val drawable: Ref.ObjectRef<AnimatedImageDrawable?>,
    private val play: ImageButton,
    private val playing: Ref.BooleanRef,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        owner?.lifecycle?.addObserver(observer)
        // With a null owner no job is launched and nothing loads.
        job.element = owner?.lifecycleScope?.launch {
            val result = runCatching {
                // A null result becomes an exception. runCatching also catches cancellation, which
                // is why cancellation is rethrown below.
                ExerciseCardImages.load(checklist.context, id, 480)
                    ?: error("Card unavailable")
            }
            result.onSuccess { loaded ->
                image.setImageDrawable(loaded)
                // Keep the card's aspect ratio, capped by the parent's inner width
                val ratio = loaded.intrinsicWidth.toFloat() / loaded.intrinsicHeight.coerceAtLeast(1)
                val available = (parent.width - parent.paddingLeft - parent.paddingRight)
                    .coerceAtLeast(checklist.dp(48))
                // With a ratio of 0.5 the width is half of checklist.dp(230), and the height
                // (width divided by ratio) comes back to about checklist.dp(230), unless the width
                // is capped by the available space.
                val width = (checklist.dp(230) * ratio).toInt().coerceIn(1, available)
                frame.layoutParams = LinearLayout.LayoutParams(
                    width,
                    (width / ratio).toInt().coerceAtLeast(1),
                ).apply { gravity = Gravity.CENTER_HORIZONTAL }
                // A still picture leaves the ref null, which hides the play button and skips
                // playback.
                drawable.element = loaded as? AnimatedImageDrawable
                play.isVisible = drawable.element != null
                drawable.element?.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                // Playback starts only if the playing flag is already set.
                if (playing.element) drawable.element?.start()
            }
            // Any failure other than cancellation, including a null load, hides the whole frame.
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it else frame.isVisible = false }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        // The load is cancelled before cleanup. This keeps a late result from reattaching a
        // drawable after the ref is cleared.
        job.element?.cancel()
        drawable.element?.stop()
        image.setImageDrawable(null)
        // The ref is cleared so the observer's onStart cannot restart a drawable that belongs to a
        // detached view.
        drawable.element = null
        owner?.lifecycle?.removeObserver(observer)
    }
}
