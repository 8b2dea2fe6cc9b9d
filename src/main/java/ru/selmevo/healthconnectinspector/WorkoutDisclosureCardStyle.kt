/*
 * Gives a calendar disclosure card its shared vertical shell: 6dp side padding, no vertical
 * padding and the calendar background, with dp values truncated rather than rounded.
 */
package ru.selmevo.healthconnectinspector

import android.widget.LinearLayout

/**
 * Shared card shell for calendar disclosure cards.
 */
internal object WorkoutDisclosureCardStyle {
    fun apply(card: LinearLayout) {
        val density = card.resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(6), 0, dp(6), 0)
        card.background = card.context.getDrawable(R.drawable.bg_training_calendar)
    }
}
