/*
 * Provides a clickable disclosure row with a fixed-size leading icon, a title over an optional
 * summary, and a chevron that shows the expanded or collapsed state. Every size comes from a
 * Metrics value that is converted to pixels during construction; DEFAULT_METRICS and MEAL_METRICS
 * are the presets. setTitle and setSummary keep the row's content description in step with the
 * visible text. setExpanded only swaps the chevron drawable, so the owner shows or hides the
 * disclosed content itself and then calls it.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes

/**
 * Disclosure row header: a leading icon, a title with an optional summary and
 * an expand/collapse chevron. Row measurements come from [Metrics].
 */
internal class WorkoutDisclosureHeader(
    context: Context,
    @DrawableRes iconRes: Int,
    title: CharSequence,
    summary: CharSequence? = null,
    metrics: Metrics = DEFAULT_METRICS,
) : LinearLayout(context) {
    /**
     * Sizes in dp for one row; iconTranslationXDp shifts only the drawn icon and leaves its layout
     * slot and the text position unchanged.
     */
    data class Metrics(
        val minimumHeightDp: Int,
        val horizontalPaddingDp: Int,
        val verticalPaddingDp: Int,
        val iconSizeDp: Int,
        val iconGapDp: Int,
        val chevronSizeDp: Int,
        val chevronGapDp: Int,
        val iconTranslationXDp: Int = 0,
    )

    private val metrics: Metrics
    private val titleView = TextView(context).apply {
        text = title
        textSize = 14f
        includeFontPadding = false
        setTextColor(context.getColor(R.color.brand_ink))
        AppTypography.applyTypeface(this, 700)
        maxLines = 2
    }
    private val summaryView = TextView(context).apply {
        textSize = 12f
        includeFontPadding = false
        setTextColor(0xFF4D527D.toInt())
        AppTypography.applyTypeface(this, 400)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    private val chevron = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        imageTintList = ColorStateList.valueOf(context.getColor(R.color.brand_ink))
        // Both images are hidden from accessibility, so a screen reader announces only the row's
        // content description built from the title and summary.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        this.metrics = metrics
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(metrics.minimumHeightDp)
        setPadding(
            dp(metrics.horizontalPaddingDp), dp(metrics.verticalPaddingDp),
            dp(metrics.horizontalPaddingDp), dp(metrics.verticalPaddingDp),
        )
        // The whole row is one click and focus target; this class attaches no listener of its own.
        isClickable = true
        isFocusable = true
        addView(
            ImageView(context).apply {
                setImageResource(iconRes)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageTintList = null
                translationX = dp(metrics.iconTranslationXDp).toFloat()
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LayoutParams(dp(metrics.iconSizeDp), dp(metrics.iconSizeDp)).apply { marginEnd = dp(metrics.iconGapDp) },
        )
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                addView(titleView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(summaryView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
            },
            LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(chevron, LayoutParams(dp(metrics.chevronSizeDp), dp(metrics.chevronSizeDp)).apply { marginStart = dp(metrics.chevronGapDp) })
        // These run after titleView is initialised, so the first content description already
        // combines title and summary, and the chevron gets its collapsed-state drawable before any
        // toggle.
        setSummary(summary)
        setExpanded(false)
    }

    /**
     * Truncates instead of rounding: 6dp at density 2.625 is 15.75, giving 15px, and the -1dp
     * MEAL_METRICS icon shift gives -2px because toInt rounds toward zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun setTitle(value: CharSequence) {
        titleView.text = value
        // Blank parts are dropped before joining: title "Run" with summary "5 km" reads "Run. 5
        // km", and with an empty summary it reads just "Run".
        contentDescription = listOf(value, summaryView.text)
            .filter { it.isNotBlank() }
            .joinToString(". ")
    }

    fun setSummary(value: CharSequence?) {
        summaryView.text = value ?: ""
        // A null or blank summary sets the view to GONE, which also removes its 2dp top margin
        // from the layout.
        summaryView.visibility = if (value.isNullOrBlank()) GONE else VISIBLE
        contentDescription = listOf(titleView.text, summaryView.text)
            .filter { it.isNotBlank() }
            .joinToString(". ")
    }

    fun setExpanded(expanded: Boolean) {
        chevron.setImageResource(
            if (expanded) R.drawable.ic_detail_collapse else R.drawable.ic_detail_expand
        )
    }

    companion object {
        /**
         * Positional order follows Metrics: 48dp minimum height, no horizontal and 4dp vertical
         * padding, 18dp icon with a 6dp gap, 20dp chevron with a 10dp gap, and no icon shift.
         */
        private val DEFAULT_METRICS = Metrics(48, 0, 4, 18, 6, 20, 10)
        val MEAL_METRICS = Metrics(
            minimumHeightDp = 40,
            horizontalPaddingDp = 6,
            verticalPaddingDp = 0,
            iconSizeDp = 20,
            iconGapDp = 8,
            chevronSizeDp = 20,
            chevronGapDp = 10,
            iconTranslationXDp = -1,
        )
    }
}
