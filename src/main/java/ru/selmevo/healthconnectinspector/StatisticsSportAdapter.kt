/*
 * Builds the rows of a spinner-style list from pairs of an icon key and a label. Each row is a
 * horizontal layout holding an icon and a label, plus a chevron only in the closed view. Both
 * getView and getDropDownView go through row, which builds new views on every call and ignores
 * convertView, so no row views are reused.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class StatisticsSportAdapter(
    private val c: Context,
    private val rows: List<Pair<String, String>>,
) : BaseAdapter() {
    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): Pair<String, String> = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        row(position, dropdown = false)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View =
        row(position, dropdown = true)

    /**
     * Converts dp to pixels and rounds to the nearest whole pixel; for example, 26 dp at density
     * 2.75 gives 71.5 + 0.5 = 72 px.
     */
    private fun dp(v: Int): Int =
        (v * c.resources.displayMetrics.density + 0.5f).toInt()

    private fun row(position: Int, dropdown: Boolean): View {
        val (iconKey, label) = rows[position]
        val row = LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, dp(8), 0)
            minimumHeight = dp(48)
            // Only dropdown rows get the card background, and the closed row sets no background of
            // its own.
            if (dropdown) {
                setBackgroundColor(c.getColor(R.color.brand_card))
            }
        }
        row.addView(
            ImageView(c).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageDrawable(SportVisuals.drawable(c, iconKey))
            },
            LinearLayout.LayoutParams(dp(26), dp(26)),
        )
        row.addView(
            TextView(c).apply {
                text = label
                textSize = 15f
                maxLines = 2
                includeFontPadding = false
                setTextColor(c.getColor(R.color.brand_ink))
                AppTypography.applyTypeface(this, 600)
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(6)
            },
        )
        if (!dropdown) {
            row.addView(
                ImageView(c).apply {
                    setImageResource(R.drawable.ic_training_chevron)
                    imageTintList = ColorStateList.valueOf(c.getColor(R.color.brand_ink))
                    // The chevron drawable is shown turned a quarter turn.
                    rotation = 90f
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                LinearLayout.LayoutParams(dp(18), dp(18)),
            )
        }
        return row
    }
}
