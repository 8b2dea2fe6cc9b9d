/*
 * Restyles the platform single-line list item for dialog choices by adjusting the TextView that
 * ArrayAdapter inflates and binds. The superclass still handles view recycling and sets each
 * item's text.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class StandardDialogChoiceAdapter(
    context: Context,
    items: List<CharSequence>,
) : ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        super.getView(position, convertView, parent).also { view ->
            (view as? TextView)?.apply {
                // Taller, vertically centred rows than the default list item.
                textSize = 15f
                AppTypography.applyTypeface(this, 400)
                includeFontPadding = false
                gravity = android.view.Gravity.CENTER_VERTICAL
                // Adding 0.5 before truncating rounds 48dp to the nearest pixel, so at density
                // 1.33 the result is 63.84 + 0.5 = 64.34, which gives 64. If the row root is not a
                // TextView, it is left unstyled.
                minimumHeight = (48 * resources.displayMetrics.density + 0.5f).toInt()
            }
        }
}
