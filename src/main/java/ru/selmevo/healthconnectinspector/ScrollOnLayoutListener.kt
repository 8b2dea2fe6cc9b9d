/*
 * Scrolls a ScrollView to a fixed vertical offset once, after the next layout change.
 */
package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.ScrollView

class ScrollOnLayoutListener(
    private val view: ScrollView,
    private val y: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        changed: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // The listener removes itself first, so later layouts do not scroll again.
        changed.removeOnLayoutChangeListener(this)
        // Posting defers the scroll until the current layout pass is over.
        view.post(ScrollRunnable(view, y))
    }
}
