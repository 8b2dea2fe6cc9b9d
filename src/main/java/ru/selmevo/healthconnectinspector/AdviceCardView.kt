/*
 * Builds a horizontal card with a leading icon, a title-and-body text column and a trailing
 * chevron, where a tap toggles the body between two ellipsized lines and its full length. The init
 * block adds the children in a fixed order (icon at index 0, text column at 1, chevron at 2), and
 * later code reaches the icon and chevron through those indices. setContent and each tap refresh
 * the accessibility description, while the expanded flag is changed only by the click listener.
 * Subclasses can call useSummaryPresentation to restyle the icon and background.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

internal open class AdviceCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val titleView: TextView
    private val bodyView: TextView
    /**
     * False means collapsed, with the body capped at two lines.
     */
    private var expanded = false
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(47)
        setPadding(dp(9), dp(5), dp(9), dp(5))
        setBackgroundResource(R.drawable.bg_recommendation)
        // Added first so it is child 0, which useSummaryPresentation and the click listener cast
        // to ImageView.
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_home_advice)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(dp(28), dp(28)))
        val textColumn = LinearLayout(context).apply { orientation = VERTICAL }
        titleView = TextView(context).apply {
            id = R.id.recommendationTitle
            setTextColor(context.getColor(R.color.brand_ink))
            includeFontPadding = false
            maxLines = 1
        }
        bodyView = TextView(context).apply {
            id = R.id.recommendationText
            setTextColor(0xFF0064A8.toInt())
            includeFontPadding = false
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            // Auto-sizing is off, so the body keeps the fixed size set in
            // applyCanonicalTypography.
            setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
        }
        textColumn.addView(titleView, LayoutParams(-1, -2))
        textColumn.addView(bodyView, LayoutParams(-1, -2).apply { topMargin = dp(2) })
        // Width 0 with weight 1 gives the column all width not taken by the 28dp icon, the 20dp
        // chevron and the 7dp start margin.
        addView(textColumn, LayoutParams(0, -2, 1f).apply { marginStart = dp(7) })
        // Added third, so it is child 2, which the click listener rotates.
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_training_chevron)
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.brand_ink))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(dp(20), dp(28)))
        // Runs after both text views exist, and setContent runs last so the first description is
        // built from the finished views.
        applyCanonicalTypography()
        setContent(UiLocalizer.text(context, "Совет на сегодня"), "")
        expandTextOnClick()
    }
    /**
     * The accessibility description is always rebuilt, so it matches the new title and body.
     */
    fun setContent(title: CharSequence, body: CharSequence) {
        UiLocalizer.preserveText(bodyView)
        titleView.text = title
        bodyView.text = body
        updateDisclosureDescription()
    }

    fun bodyText(): CharSequence = bodyView.text
    /**
     * Clearing the ids stops lookups by recommendationTitle and recommendationText from finding
     * this card's views.
     */
    protected fun useSummaryPresentation() {
        titleView.id = View.NO_ID
        bodyView.id = View.NO_ID
        (getChildAt(0) as ImageView).apply {
            setImageResource(R.drawable.sync_info_approved)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // The circle is white in light mode and brand_surface in dark mode, and the 5dp
                // padding insets the image inside it.
                setColor(if (AppAppearance.dark(context)) context.getColor(R.color.brand_surface) else 0xFFFFFFFF.toInt())
            }
            setPadding(dp(5), dp(5), dp(5), dp(5))
        }
        setBackgroundResource(R.drawable.bg_day_summary)
        minimumHeight = dp(48)
    }

    fun applyCanonicalTypography() {
        // TextView.setTextSize(float) takes sp, so the title is 13sp and the body 14sp.
        titleView.textSize = 13f
        titleView.textScaleX = 0.99f
        AppTypography.applyTypeface(titleView, 600)
        bodyView.textSize = 14f
        bodyView.textScaleX = 1f
        AppTypography.applyTypeface(bodyView, 400)
    }

    /**
     * setOnClickListener replaces any listener already set on the card.
     */
    fun expandTextOnClick() {
        isClickable = true
        isFocusable = true
        setOnClickListener {
            // Icon and chevron keep their current vertical position when pinned to the top
            val children = listOf(0, 2)
            // Positions are read before gravity changes, so an icon centred at top 20px with 10px
            // top padding gets a 10px margin under TOP gravity and does not move.
            val offsets = children.associateWith { (getChildAt(it).top - paddingTop).coerceAtLeast(0) }
            expanded = !expanded
            children.forEach { index ->
                getChildAt(index).layoutParams = (getChildAt(index).layoutParams as LayoutParams).apply {
                    gravity = if (expanded) Gravity.TOP else Gravity.CENTER_VERTICAL
                    topMargin = if (expanded) offsets.getValue(index) else 0
                }
            }
            // Collapsing restores the two-line limit and end ellipsis from init.
            bodyView.maxLines = if (expanded) Int.MAX_VALUE else 2
            bodyView.ellipsize = if (expanded) null else TextUtils.TruncateAt.END
            (getChildAt(2) as ImageView).rotation = if (expanded) 90f else 0f
            updateDisclosureDescription()
            // Remeasures the card with the new line limit and child params.
            requestLayout()
        }
    }

    private fun updateDisclosureDescription() {
        val body = bodyView.text
        // With the initial empty body this reads as the title followed by ". ".
        contentDescription = "${titleView.text}. $body"
        // The label is chosen by the expanded flag and passed through UiLocalizer.ui, then
        // UiLocalizer.text.
        ViewCompat.setStateDescription(
            this,
            UiLocalizer.text(
                context,
                UiLocalizer.ui(if (expanded) "Свернуть" else "Развернуть")
            )
        )
    }

    /**
     * Truncates toward zero, so 47dp at density 2.625 gives 123px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
