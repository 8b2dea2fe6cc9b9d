/*
 * Builds and shows a modal dialog with a bold title, a close icon and a scrollable, selectable
 * message, all created in code for the given activity. The title, the message and the button label
 * pass through UiLocalizer before they are displayed, and the close icon dismisses the dialog.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object SyncDetailsDialog {
    /**
     * Converts dp to pixels, rounded to the nearest pixel; at density 1.5, 3 dp gives 4.5 plus
     * 0.5, which truncates to 5 px.
     */
    private fun Activity.dp(value: Int) =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    fun show(activity: Activity, message: String, title: String = "Подробнее о синхронизации") {
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(12))
        }
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val titleView = TextView(activity).apply {
            text = UiLocalizer.text(activity, title)
            textSize = 22f
            includeFontPadding = false
            setTextColor(activity.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, 700)
        }
        // Zero width with weight 1 gives the title all the space the close button leaves, which
        // keeps the button at the end of the row.
        header.addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val close = ImageButton(activity).apply {
            setImageResource(R.drawable.dialog_close_approved)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // With 14 dp of padding on each side of the 48 dp square, the icon is fitted into the
            // remaining 20 dp.
            setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14))
            background = null
            contentDescription = UiLocalizer.text(activity, "Закрыть")
        }
        header.addView(close, LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)))
        body.addView(header)
        val messageView = TextView(activity).apply {
            text = UiLocalizer.text(activity, message)
            setTextIsSelectable(true)
            textSize = 15f
            includeFontPadding = false
            setTextColor(activity.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, 400)
        }
        // The ScrollView lets a long message scroll inside the dialog.
        body.addView(ScrollView(activity).apply { addView(messageView) },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = activity.dp(12) })
        val dialog = FitMeDialogBuilder(activity)
            .setView(body)
            .setPositiveButton(UiLocalizer.ui("Закрыть"), null)
            .create()
        // The listener is attached only after create, because it needs the dialog instance that it
        // dismisses.
        close.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
