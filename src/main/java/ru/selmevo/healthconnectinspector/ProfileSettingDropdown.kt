/*
 * Shows a modal list popup under an anchor view, with one wrapping row per option, styled by
 * whether its key is in the caller's selection. The `selected` lambda is read each time a row is
 * drawn, so the caller keeps the selection state. A tap on an enabled row closes the popup in
 * single-choice mode. `choose` then gets the key and a callback that redraws the rows, so a
 * multi-choice caller can refresh the highlight after changing its set.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListPopupWindow
import android.widget.TextView

/** Native list popup with wrapping labels that highlights the selected options. */
object ProfileSettingDropdown {
    data class Option(val key: String, val label: String, val enabled: Boolean = true)

    /**
     * Rounds to the nearest pixel, e.g. 10 at density 2.75 gives 27.5 + 0.5, which is 28.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    fun show(
        activity: Activity,
        anchor: View,
        options: List<Option>,
        selected: () -> Set<String>,
        multiple: Boolean = false,
        choose: (String, () -> Unit) -> Unit
    ) {
        val popup = ListPopupWindow(activity).apply {
            anchorView = anchor
            isModal = true
            // The popup and every row take the anchor's width at the time `show` is called.
            width = anchor.width
            setBackgroundDrawable(
                StandardUi.shape(
                    activity,
                    if (AppAppearance.dark(activity)) 0xFF1E293B.toInt() else Color.WHITE,
                    8,
                    true
                )
            )
        }
        lateinit var adapter: BaseAdapter
        adapter = object : BaseAdapter() {
            override fun getCount(): Int = options.size
            override fun getItem(position: Int): Option = options[position]
            override fun getItemId(position: Int): Long = position.toLong()
            // Returning false makes the list ask `isEnabled` for each row, so disabled options
            // cannot be tapped.
            override fun areAllItemsEnabled(): Boolean = false
            override fun isEnabled(position: Int): Boolean = options[position].enabled

            // `convertView` is ignored; every call builds a new row.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val option = options[position]
                // Read on every bind, so a redraw shows the caller's latest selection.
                val selectedOption = option.key in selected()
                return TextView(activity).apply {
                    isSingleLine = false
                    setHorizontallyScrolling(false)
                    maxLines = Int.MAX_VALUE
                    ellipsize = null
                    maxWidth = anchor.width
                    layoutParams = android.widget.AbsListView.LayoutParams(
                        anchor.width,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // The part after the dash goes on its own line.
                    text = option.label.replace(" — ", "\n")
                    // Disabled options are drawn smaller, at 12sp instead of 15sp.
                    textSize = if (option.enabled) 15f else 12f
                    AppTypography.applyTypeface(this, if (selectedOption) 600 else 400)
                    setTextColor(
                        if (selectedOption) activity.getColor(R.color.brand_blue)
                        else if (AppAppearance.dark(activity)) 0xFFE5E7EB.toInt()
                        else activity.getColor(R.color.brand_ink)
                    )
                    setBackgroundColor(
                        if (selectedOption) {
                            if (AppAppearance.dark(activity)) 0xFF173556.toInt()
                            else 0xFFE6F3FF.toInt()
                        } else Color.TRANSPARENT
                    )
                    gravity = Gravity.CENTER_VERTICAL
                    minHeight = dp(activity, 48)
                    includeFontPadding = false
                    setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10))
                    // Screen readers get the original label, with its dash, plus a localized
                    // "selected" suffix.
                    contentDescription = option.label + if (selectedOption) {
                        UiLocalizer.text(activity, ", выбрано")
                    } else ""
                }
            }
        }
        popup.setAdapter(adapter)
        popup.setOnItemClickListener { _, _, position, _ ->
            val option = options[position]
            // Checked again here as well as in `isEnabled`, so a disabled key never reaches
            // `choose`.
            if (option.enabled) {
                // Only single-choice closes the popup; multi-choice stays open for more taps.
                if (!multiple) popup.dismiss()
                // The callback lets `choose` redraw the rows after it updates the selection.
                choose(option.key) { adapter.notifyDataSetChanged() }
            }
        }
        popup.show()
    }
}
