/*
 * Renders a focusable goal row: a goal icon, a column with a bold primary line and an optional
 * secondary line, and a trailing chevron. setGoal fills both lines, hides the secondary one when
 * it is blank, and builds the row's spoken description from the non-blank parts.
 * applyCanonicalTypography sets the text sizes and weights; it runs once during construction and
 * can be called again to restore them.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class TrainingGoalCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val primaryView: TextView
    private val secondaryView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(48)
        setPadding(dp(12), dp(5), dp(12), dp(5))
        setBackgroundResource(R.drawable.bg_training_goal)
        // Focusable so the row itself, carrying the contentDescription built in setGoal, is what
        // accessibility services read.
        isFocusable = true

        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_training_goal_approved)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Both icons are hidden from accessibility so that only the row's description is
            // announced.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(dp(32), dp(32)))

        val textColumn = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        primaryView = TextView(context).apply {
            setTextColor(context.getColor(R.color.brand_ink))
            includeFontPadding = false
            // Each line is kept to a single row and ellipsized at the end, so long goals are cut
            // rather than wrapped.
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        secondaryView = TextView(context).apply {
            setTextColor(context.getColor(R.color.brand_text_secondary))
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        textColumn.addView(primaryView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        textColumn.addView(secondaryView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Zero width with weight 1 lets the text column take whatever space is left between the
        // two icons.
        addView(textColumn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(9) })

        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_training_chevron)
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.brand_ink))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(dp(24), dp(32)))
        applyCanonicalTypography()
    }

    fun setGoal(primary: CharSequence, secondary: CharSequence?) {
        UiLocalizer.preserveText(primaryView)
        UiLocalizer.preserveText(secondaryView)
        primaryView.text = primary
        secondaryView.text = secondary ?: ""
        // Blank text, not only null, collapses the secondary line, so the primary line is then
        // centred on its own.
        secondaryView.visibility = if (!secondary.isNullOrBlank()) VISIBLE else GONE
        // Example: "Run 5 km" and "3 times a week" give "Run 5 km. 3 times a week"; a blank part
        // is dropped along with its separator.
        contentDescription = listOf(primary.toString().takeIf { it.isNotBlank() }, secondary?.toString()?.takeIf { it.isNotBlank() })
            .filterNotNull().joinToString(". ")
    }

    fun applyCanonicalTypography() {
        primaryView.textSize = 14f
        AppTypography.applyTypeface(primaryView, 700)
        secondaryView.textSize = 13f
        AppTypography.applyTypeface(secondaryView, 400)
    }

    /**
     * Truncates rather than rounds: at density 2.625, dp(12) is 31.5 and becomes 31.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
