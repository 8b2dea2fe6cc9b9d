/*
 * Keeps the app typeface on every non-button TextView under a root view, once at install and again
 * after each global layout pass, so text views added or rebound later are corrected too. The
 * layout listener is removed when the root detaches from its window, and dialog button spacing is
 * applied last.
 */
package ru.selmevo.healthconnectinspector

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView

internal object PickerTypography {

    fun install(root: View) {
        // Re-applies the app typeface to non-button text views whose typeface differs from the canonical one.
        fun canonicalText(view: View) {
            if (view is TextView && view !is Button) {
                // Only bold versus not bold survives, so any non-bold typeface is treated as
                // weight 400.
                val weight = if (view.typeface?.isBold == true) 700 else 400
                // Views already on the canonical typeface are skipped, so repeated layout passes
                // do not reapply it.
                if (view.typeface != AppTypography.typeface(view.context, weight)) AppTypography.applyTypeface(view, weight)
            }
            (view as? ViewGroup)?.let { group ->
                repeat(group.childCount) { index -> canonicalText(group.getChildAt(index)) }
            }
        }
        canonicalText(root)
        val listener = ViewTreeObserver.OnGlobalLayoutListener { canonicalText(root) }
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                // Removing a listener from an observer that is no longer alive throws, hence the
                // isAlive check.
                if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        })
        DialogButtonSpacing.apply(root)
    }
}
