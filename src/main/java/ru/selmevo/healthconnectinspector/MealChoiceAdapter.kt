/*
 * Styles each row of a plain one-line list: the base ArrayAdapter inflates or recycles the
 * standard text row, and getView then restyles that TextView, using the card's dp conversion for
 * the minimum row height.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class MealChoiceAdapter(
    items: List<String>,
    private val card: WorkoutMealCard,
    context: Context
) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base adapter binds the item's text. Styling is reapplied on every call because
        // convertView may be a recycled row.
        val v = super.getView(position, convertView, parent)
        (v as? TextView)?.apply {
            // Compact row text, vertically centred, with a 48dp touch target.
            textSize = 15f
            AppTypography.applyTypeface(this, 400)
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = card.dp(48)
        }
        return v
    }
}
