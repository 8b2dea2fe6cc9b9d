/*
 * Scrolls the given ScrollView to vertical offset y, with horizontal offset 0.
 */
package ru.selmevo.healthconnectinspector

import android.widget.ScrollView

internal class ScrollRunnable(
    private val view: ScrollView,
    private val y: Int,
) : Runnable {
    override fun run() {
        view.scrollTo(0, y)
    }
}
