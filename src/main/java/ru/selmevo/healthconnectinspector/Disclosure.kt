/*
 * Animates views as they are shown and hidden. changes starts a platform transition on a parent,
 * so its next layout change animates bounds, fades and a short vertical slide. show expands or
 * collapses one view by animating its layout height, alpha and translation. While the animation
 * runs, motions holds the animator, the view's real height and the target state. isExpanded
 * reports that target mid-animation, and a second show on the same view cancels the first and
 * continues from the view's current height and alpha.
 */
package ru.selmevo.healthconnectinspector

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.transition.ChangeBounds
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.transition.TransitionValues
import android.transition.Visibility
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import java.util.WeakHashMap

object Disclosure {
    /**
     * Weak keys let an unreferenced view be collected along with its entry. An entry lives from
     * the start of an animation until that animation ends or is replaced.
     */
    private val motions = WeakHashMap<View, Motion>()
    private data class Motion(val animator: ValueAnimator, val originalHeight: Int, val expanded: Boolean)

    /**
     * With no running motion, visibility decides, so an INVISIBLE view counts as collapsed.
     */
    fun isExpanded(view: View): Boolean = motions[view]?.expanded ?: (view.visibility == View.VISIBLE)

    fun changes(parent: ViewGroup) {
        // With no laid-out parent, or with animator durations scaled to zero, the change is
        // applied without a transition.
        if (!parent.isLaidOut || !ValueAnimator.areAnimatorsEnabled()) return
        TransitionManager.beginDelayedTransition(parent, TransitionSet().apply {
            ordering = TransitionSet.ORDERING_TOGETHER
            addTransition(ChangeBounds())
            addTransition(Fade())
            addTransition(object : Visibility() {
                override fun onAppear(root: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?): Animator =
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -12F * view.resources.displayMetrics.density, 0F)
                override fun onDisappear(root: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?): Animator =
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0F, -8F * view.resources.displayMetrics.density).apply {
                        addListener(object : AnimatorListenerAdapter() {
                            // translationY is reset after the view disappears, so a later
                            // reappearance does not keep the 8dp upward offset.
                            override fun onAnimationEnd(animation: Animator) { view.translationY = 0F }
                        })
                    }
            })
            duration = 240L
            interpolator = DecelerateInterpolator()
        })
    }

    fun show(view: View, expanded: Boolean, animate: Boolean = true) {
        val target = if (expanded) View.VISIBLE else View.GONE
        // The early return applies only when the view is already in the target state and no motion
        // is running. A running collapse of a still VISIBLE view must still be reversed.
        if (view.visibility == target && !motions.containsKey(view)) return
        // The entry is removed before cancel, so the cancelled animator's onAnimationEnd finds no
        // match and does not snap the view to its old target.
        val motion = motions.remove(view)
        val firstHeight = if (view.visibility == View.VISIBLE) view.height else 0
        val startAlpha = if (view.visibility == View.VISIBLE) view.alpha else 0F
        motion?.animator?.cancel()
        val layoutParams = view.layoutParams
        // The height saved by an interrupted motion is reused, because the params now hold a
        // mid-animation value; with no params, WRAP_CONTENT is assumed.
        val originalHeight = motion?.originalHeight ?: layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        val parent = view.parent as? ViewGroup
        // Without animation, the final state is set at once and the original height is restored.
        if (!animate || parent == null || !parent.isLaidOut || !ValueAnimator.areAnimatorsEnabled() ||
            layoutParams == null
        ) {
            view.visibility = target
            view.alpha = 1F
            view.translationY = 0F
            layoutParams?.let { it.height = originalHeight; view.layoutParams = it }
            return
        }
        layoutParams.height = originalHeight
        view.layoutParams = layoutParams
        // Высота WRAP_CONTENT измеряется по текущей ширине вью, а без неё — по внутренней ширине родителя.
        val parentWidth = view.width.takeIf { it > 0 } ?: (parent.width - parent.paddingLeft - parent.paddingRight)
        // The height is measured with no limit. For example, a view of width 0 in a 1080px parent
        // with 32px padding on each side is measured at width 1016.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(parentWidth.coerceAtLeast(1), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // A fixed original height is used as it is, a negative one takes the measured height, and
        // a collapse always targets 0.
        val expandedHeight = if (expanded) { if (originalHeight >= 0) originalHeight else view.measuredHeight } else 0
        // The view stays VISIBLE for the whole animation, even during a collapse, and is held at
        // its starting height so it does not jump before the first frame.
        view.visibility = View.VISIBLE
        layoutParams.height = firstHeight
        view.layoutParams = layoutParams
        ValueAnimator.ofFloat(0F, 1F).apply {
            duration = 240L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                val fraction = animator.animatedValue as Float
                val layout = view.layoutParams
                // With a height going from 0 to 200px, a fraction of 0.5 gives 100px.
                layout.height = (firstHeight + (expandedHeight - firstHeight) * fraction).toInt()
                view.layoutParams = layout
                // Alpha moves from startAlpha towards 1 when expanding and towards 0 when
                // collapsing. At alpha 0.25 and density 2, the offset below is -12 * 2 * 0.75 =
                // -18px.
                view.alpha = startAlpha + ((if (expanded) 1F else 0F) - startAlpha) * fraction
                // Смещение вверх убывает по мере роста прозрачности.
                view.translationY = -12F * view.resources.displayMetrics.density * (1F - view.alpha)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Завершение отменённой анимации игнорируется: в motions её уже нет.
                    if (motions[view]?.animator !== animation) return
                    motions.remove(view)
                    // At the end the view gets its final visibility and its original height params
                    // back, so a WRAP_CONTENT view can resize again later.
                    view.visibility = target
                    view.alpha = 1F
                    view.translationY = 0F
                    val layout = view.layoutParams
                    layout.height = originalHeight
                    view.layoutParams = layout
                }
            })
            // The motion is recorded before start so that the end listener's identity check
            // matches this animator.
            motions[view] = Motion(this, originalHeight, expanded)
            start()
        }
    }
}
