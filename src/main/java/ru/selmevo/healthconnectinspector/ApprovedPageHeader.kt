/*
 * Builds a two-row page header as a vertical LinearLayout: a top row with the logo, optional food
 * and workout actions and a profile icon, then a one-pixel divider, then a title bar. The
 * constructor flags pick the title bar's layout. compactBreadcrumb fixes the bar at 34dp and may
 * split the title into a breadcrumb, titleAtStart left-aligns the title, and topLevelTitle
 * enlarges it. A non-null back adds a back button laid over the start of the title.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A null back means no back button and 12dp title padding on both sides. A null profile leaves the
 * profile icon visible but not clickable and hidden from accessibility services.
 */
class ApprovedPageHeader(context: Context, title: String, back: (() -> Unit)? = null, profile: (() -> Unit)? = null, titleAtStart: Boolean = false, compactBreadcrumb: Boolean = false, topLevelTitle: Boolean = false) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.brand_header_surface))
        val top = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        // The logo frame takes weight 1, so it fills whatever width the action icons leave and
        // pushes them to the end of the row.
        top.addView(FrameLayout(context).apply {
            addView(ImageView(context).apply { setImageResource(R.drawable.selftrainee_header_on_dark); scaleType = ImageView.ScaleType.FIT_CENTER; adjustViewBounds = true; maxWidth = dp(205); contentDescription = "SelfTrainee"; setPadding(dp(10), dp(4), 0, dp(4)) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(52)))
        }, LayoutParams(0, dp(52), 1f))
        // The food and workout actions appear only when the host is MainActivity and AuthSession
        // has a user whose profile passes isProfileComplete.
        if (context is MainActivity && AuthSession.user != null && AuthSession.isProfileComplete) {
            top.addView(HeaderFoodActionView(context), LayoutParams(dp(48), dp(48)))
            top.addView(HeaderWorkoutActionView(context), LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(8) })
        }
        top.addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_nav_profile); imageTintList = android.content.res.ColorStateList.valueOf(context.getColor(R.color.brand_header_action))
            background = context.getDrawable(R.drawable.bg_profile_icon); setPadding(dp(11), dp(11), dp(11), dp(11))
            if (profile == null) importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            else { contentDescription = UiLocalizer.text(context, "Настройки профиля"); isClickable = true; isFocusable = true; setOnClickListener { profile() } }
        }, LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(16) })
        addView(top, LayoutParams(LayoutParams.MATCH_PARENT, dp(60)))
        // The height is clamped to at least one pixel because dp truncates; at density 0.75, dp(1)
        // gives 0, and the divider would vanish.
        addView(View(context).apply { setBackgroundColor(context.getColor(R.color.brand_border)) }, LayoutParams(LayoutParams.MATCH_PARENT, dp(1).coerceAtLeast(1)))
        // A negative height here is WRAP_CONTENT, so only the non-compact bar gets 7dp vertical
        // padding. The compact bar stays at its fixed 34dp.
        val titleBar = FrameLayout(context).apply { val height = if (compactBreadcrumb) dp(34) else ViewGroup.LayoutParams.WRAP_CONTENT; setBackgroundColor(context.getColor(R.color.brand_surface)); minimumHeight = if (compactBreadcrumb) dp(34) else dp(48); setPadding(0, if (height < 0) dp(7) else 0, 0, if (height < 0) dp(7) else 0) }
        // The title is localized before the slash check, so the breadcrumb split applies to the
        // translated text.
        val localizedTitle = UiLocalizer.text(context, title)
        if (compactBreadcrumb && localizedTitle.contains('/')) {
            // limit = 2 splits only at the first slash, so "A / B / C" shows "A / " in blue and "B
            // / C" in bold ink.
            val parts = localizedTitle.split('/', limit = 2)
            titleBar.addView(LinearLayout(context).apply {
                orientation = HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(dp(34), 0, dp(12), 0)
                addView(TextView(context).apply { text = "${parts[0].trim()} / "; textSize = 14f; includeFontPadding = false; setTextColor(context.getColor(R.color.brand_blue)); AppTypography.applyTypeface(this, 400) })
                addView(TextView(context).apply { text = parts[1].trim(); textSize = 14f; includeFontPadding = false; setTextColor(context.getColor(R.color.brand_ink)); AppTypography.applyTypeface(this, 700) })
            }, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL))
        } else {
            val titleView = TextView(context).apply {
                text = localizedTitle
                // Sizes are checked in priority order: topLevelTitle wins over compactBreadcrumb,
                // which wins over titleAtStart. A compact title without a slash also reaches this
                // branch and gets 14sp.
                textSize = when { topLevelTitle -> 28f; compactBreadcrumb -> 14f; titleAtStart -> 19f; else -> 22f }
                AppTypography.applyTypeface(this, 700); setTextColor(context.getColor(R.color.brand_ink))
                if (titleAtStart) { includeFontPadding = false; setTextScaleX(0.99f) }; gravity = if (titleAtStart) android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL else android.view.Gravity.CENTER
                // Both sides get the same inset so a centered title stays centered while clearing
                // the overlaid back button. The 34dp compact inset matches the compact button
                // width, and 48dp clears the 44dp standard button.
                setPadding(if (back == null) dp(12) else if (compactBreadcrumb) dp(34) else dp(if (titleAtStart) 40 else 48), 0, if (back == null) dp(12) else dp(if (compactBreadcrumb) 34 else if (titleAtStart) 40 else 48), 0)
            }
            titleBar.addView(titleView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, if (compactBreadcrumb) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, if (titleAtStart) android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL else android.view.Gravity.CENTER))
        }
        // The chevron is rotated 180 degrees to point backwards. The button is added after the
        // title, so it sits above it and receives the taps.
        if (back != null) titleBar.addView(ImageButton(context).apply { setImageResource(R.drawable.ic_training_chevron); rotation = 180f; imageTintList = android.content.res.ColorStateList.valueOf(context.getColor(R.color.brand_ink)); scaleType = ImageView.ScaleType.CENTER; contentDescription = UiLocalizer.text(context, "Назад"); background = null; setPadding(dp(10), dp(10), dp(10), dp(10)); setOnClickListener { back() } }, FrameLayout.LayoutParams(if (compactBreadcrumb) dp(34) else dp(44), if (compactBreadcrumb) dp(34) else dp(48), android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL))
        addView(titleBar, LayoutParams(LayoutParams.MATCH_PARENT, if (compactBreadcrumb) dp(34) else ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    /**
     * Converts dp to pixels by truncating, so 52dp at density 2.625 gives 136.5, which becomes
     * 136px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
