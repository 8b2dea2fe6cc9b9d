/*
 * Builds a 48dp header button whose icon stacks three layers: a transparent 28dp box, the
 * "running" sport drawable shrunk to fit 22dp, and a plus glyph drawn on top. One brand colour
 * tints the whole stack. A click walks up the context chain to find the hosting MainActivity and
 * asks it to open the workout entry menu.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence

class HeaderWorkoutActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ImageButton(context, attrs, defStyleAttr) {
    init {
        val sport = SportVisuals.drawable(context, "running")
        // Takes the smaller of the two ratios so the sport icon fits inside a 22dp square and
        // keeps its aspect ratio. For example, at density 2 a 48×32 px icon gives min(44/48,
        // 44/32) ≈ 0.917, so it is drawn at about 44×29 px.
        val insetScale = minOf(
            dp(22).toFloat() / sport.intrinsicWidth,
            dp(22).toFloat() / sport.intrinsicHeight,
        )
        // Layer order is drawing order, so the plus glyph is painted over the sport icon. The
        // transparent layer fixes the overall 28dp footprint.
        val layers = arrayOf<Drawable>(
            ColorDrawable(Color.TRANSPARENT),
            sport,
            requireNotNull(context.getDrawable(R.drawable.ic_header_action_plus)),
        )
        val drawable = LayerDrawable(layers).apply {
            setLayerSize(0, dp(28), dp(28))
            setLayerSize(
                1,
                (sport.intrinsicWidth * insetScale).toInt(),
                (sport.intrinsicHeight * insetScale).toInt(),
            )
            setLayerGravity(1, Gravity.TOP or Gravity.START)
            // Pushes the sport icon 2.5dp down from the top-left corner it is pinned to.
            setLayerInset(1, 0, (2.5f * resources.displayMetrics.density).toInt(), 0, 0)
            setLayerSize(2, dp(28), dp(28))
            setLayerGravity(2, Gravity.TOP or Gravity.START)
        }
        setImageDrawable(drawable)
        // The tint applies to the whole LayerDrawable, so the sport icon and the plus share one
        // colour.
        imageTintList = ColorStateList.valueOf(context.getColor(R.color.brand_header_action))
        scaleType = ImageView.ScaleType.FIT_CENTER
        background = null
        setPadding(dp(10), dp(10), dp(10), dp(10))
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        contentDescription = UiLocalizer.text(context, "Добавить тренировку")
        setOnClickListener {
            // Walk up the ContextWrapper chain until the hosting activity is found
            generateSequence(context) { (it as? ContextWrapper)?.baseContext?.takeIf { base -> base !== it } }
                .firstOrNull { candidate -> candidate is MainActivity }
                ?.let { activity -> (activity as MainActivity).openWorkoutEntryMenu() }
        }
    }

    /**
     * Truncates toward zero. For example, 10dp at density 2.625 gives 26.25, which becomes 26 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
