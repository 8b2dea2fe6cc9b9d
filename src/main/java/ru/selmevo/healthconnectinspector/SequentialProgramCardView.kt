/*
 * Builds a tappable program card by stacking three children in a rounded FrameLayout: a banner
 * image, a scrim for text contrast, and a column holding the title, a progress line and a continue
 * label. All the text comes from the row JSON, and a tap anywhere on the card runs the open
 * callback.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SequentialProgramCardView(
    activity: Activity,
    scope: CoroutineScope,
    row: JSONObject,
    open: () -> Unit,
) : FrameLayout(activity) {
    init {
        clipChildren = false
        clipToPadding = false
        minimumHeight = dp(140)
        background = StandardUi.shape(activity, activity.getColor(R.color.brand_surface), 10, true)
        // Keep the banner and foreground inside the rounded card outline.
        clipToOutline = true
        foreground = StandardUi.shape(activity, 0, 10, true)
        isClickable = true
        isFocusable = true
        contentDescription = "${row.getString("title")}. Продолжить"
        // Children draw in the order they are added, so the scrim covers the banner and the text
        // column sits on top. The banner and scrim fill the card, whose height is at least 140dp.
        addView(ProgramBannerView(activity, scope).apply { load(row.optString("banner_path")) }, LayoutParams(-1, -1))
        addView(View(activity).apply { background = ProgramBannerView.homeTextScrim(activity) }, LayoutParams(-1, -1))
        addView(LinearLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(text(activity, row.getString("title"), 16f, true), LinearLayout.LayoutParams(-1, -2))
            val skipped = row.optInt("skipped_sessions")
            // A missing skipped_sessions reads as 0 and drops the suffix, while a missing title or
            // count throws. Example: 3 done of 10 with 2 skipped gives "3 из 10 занятий ·
            // пропущено 2", and the next step appends the no-schedule note before localizing.
            val progress = "${row.getInt("completed_sessions")} из ${row.getInt("total_sessions")} занятий".let { if (skipped > 0) "$it · пропущено $skipped" else it }
            addView(text(activity, UiLocalizer.ui("$progress · без расписания"), 12f, false), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            addView(text(activity, UiLocalizer.ui("Продолжить"), 15f, true).apply { setTextColor(activity.getColor(R.color.brand_blue)) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }, LayoutParams(-1, -2))
        setOnClickListener { open() }
    }

    /**
     * Truncates rather than rounds, so 140 at density 2.625 gives 367.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun text(
        activity: Activity,
        value: String,
        size: Float,
        bold: Boolean,
    ): BannerTextView = BannerTextView.program(activity).apply {
        text = value
        textSize = size
        includeFontPadding = false
        setTextColor(activity.getColor(R.color.brand_ink))
        AppTypography.applyTypeface(this, if (bold) 600 else 400)
    }
}
