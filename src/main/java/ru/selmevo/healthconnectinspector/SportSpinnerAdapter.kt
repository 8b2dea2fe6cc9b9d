/*
 * Supplies spinner rows from a list of (raw, label) pairs, each drawn as a sport icon beside a
 * text label. The closed spinner view and the drop-down entries come from one row builder and
 * differ only in the compact flag. convertView is never reused, so every call builds a fresh
 * layout.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class SportSpinnerAdapter(
    private val context: Context,
    private val rows: List<Pair<String, String>>,
    private val labelSize: Float = 13f,
    private val compactSurface: Boolean = true,
    private val wrapLabels: Boolean = false,
) : BaseAdapter() {
    override fun getCount(): Int = rows.size
    override fun getItem(position: Int): Pair<String, String> = rows[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = row(position, true)
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = row(position, false)

    /**
     * compact is true for the selection shown in the spinner itself and false for drop-down
     * entries. raw picks the icon through SportVisuals, and label is the displayed text.
     */
    private fun row(position: Int, compact: Boolean): View {
        val density = context.resources.displayMetrics.density
        val (raw, label) = rows[position]
        return LinearLayout(context).apply {
            // Drop-down rows always get the surface background. The compact view gets it only when
            // compactSurface is set; otherwise it stays transparent.
            if (!compact || compactSurface) setBackgroundColor(context.getColor(R.color.brand_surface))
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding((10 * density).toInt(), 0, (10 * density).toInt(), 0)
            // At density 2.0 a compact row is at least 88 px tall and a drop-down row 104 px.
            minimumHeight = ((if (compact) 44 else 52) * density).toInt()
            addView(ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageDrawable(SportVisuals.drawable(context, raw))
            }, LinearLayout.LayoutParams((36 * density).toInt(), (36 * density).toInt()).apply {
                marginEnd = (9 * density).toInt()
            })
            addView(TextView(context).apply {
                text = label
                textSize = labelSize
                AppTypography.applyTypeface(this, 400)
                setTextColor(context.getColor(R.color.brand_ink))
                maxLines = if (wrapLabels) 2 else 1
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
