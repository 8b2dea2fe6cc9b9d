/*
 * Styles the training page's views after the activity's layout is in place, and styles action
 * buttons and the plan/fact legend on request. `apply` sets the size and weight of the titles,
 * header links, goal banner, calendar header and selected-day label, and widens both side slots of
 * the calendar header to fit the localized "today" button. `action` and `sportAction` only differ
 * in how they get the icon, and both hand it to one private routine. That routine styles the view
 * as a tall, top-aligned button and, when there is an icon, draws it inside a rounded, outlined
 * tile. `apply` assumes every referenced id exists in the activity's content view, because the
 * lookups are used without null checks.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.widget.TextViewCompat

object TrainingPageChrome {
    fun apply(activity: Activity) {
        listOf(R.id.trainingPageTitle).forEach { id ->
            AppTypography.applyTopLevelTitle(activity.findViewById(id))
        }
        listOf(R.id.trainingPlanHeader, R.id.adjustPlanLink).forEach { id ->
            activity.findViewById<TextView>(id).apply {
                textSize = 10f
                typeface = AppTypography.typeface(activity, 400)
            }
        }
        activity.findViewById<TrainingGoalCardView>(R.id.trainingGoalBanner).applyCanonicalTypography()

        activity.findViewById<TextView>(R.id.historyCalendarTitle).apply {
            textSize = 16f
            typeface = AppTypography.typeface(activity, 700)
            // Auto-sizing is switched off so the fixed 16sp size is not rescaled.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
        val todayButton = activity.findViewById<TextView>(R.id.historyTodayButton).apply {
            textSize = 11f
            typeface = AppTypography.typeface(activity, 400)
            // The text and typeface are set before the measurement below, because `measureText`
            // uses the view's current paint and text.
            text = UiLocalizer.text(context, "Сегодня")
        }
        val density = todayButton.resources.displayMetrics.density
        // The slot width is the larger of 88dp and the text width plus 38dp. For example, at
        // density 2 with text 60px wide: max(176, 60 + 76 = 136) = 176px.
        val buttonWidth = maxOf(
            (88 * density).toInt(),
            (todayButton.paint.measureText(todayButton.text.toString()) + 38 * density).toInt()
        )
        val calendarHeader = activity.findViewById<LinearLayout>(R.id.historyCalendarHeader)
        // Children 0 and 2 of the header both get the same width, so the two outer slots stay
        // equal.
        listOf(0, 2).forEach { index ->
            calendarHeader.getChildAt(index).layoutParams =
                calendarHeader.getChildAt(index).layoutParams.apply { width = buttonWidth }
        }
        activity.findViewById<TextView>(R.id.trainingSelectedDay).apply {
            textSize = 21f
            typeface = AppTypography.typeface(activity, 700)
        }
    }

    fun action(view: TextView, @DrawableRes icon: Int?) {
        // A null resource id skips `getDrawable` and passes null, which leaves only the text
        // styling.
        applyAction(view, icon?.let(view.context::getDrawable))
    }

    fun sportAction(view: TextView, type: String) {
        applyAction(view, SportVisuals.drawable(view.context, type))
    }

    /**
     * The text styling always runs, and the early return below only skips building the icon tile.
     */
    private fun applyAction(view: TextView, icon: android.graphics.drawable.Drawable?) {
        val density = view.resources.displayMetrics.density
        view.apply {
            setTextColor(AppAppearance.readableColor(view.context, 0xFF080D39.toInt()))
            includeFontPadding = false
            // The tint list is cleared so the view's compound-drawable tint does not recolour the
            // tile and icon set below.
            compoundDrawableTintList = null
            compoundDrawablePadding = dp(density, 3)
            minimumHeight = dp(density, 64)
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            maxLines = 3
            setPadding(dp(density, 3), 0, dp(density, 3), dp(density, 4))
        }
        if (icon == null) return
        val ring = GradientDrawable().apply {
            setColor(if (AppAppearance.dark(view.context)) view.context.getColor(R.color.brand_surface) else Color.WHITE)
            cornerRadius = dp(density, 7).toFloat()
            // `coerceAtLeast(1)` keeps the stroke at least 1px on screens where 1dp rounds down to
            // 0.
            setStroke(dp(density, 1).coerceAtLeast(1), 0xFF8FCBFF.toInt())
        }
        // `mutate` gives this drawable its own state, so the tint does not spread to other users
        // of the same resource.
        val tinted = icon.mutate().apply { setTint(AppAppearance.dataColor(view.context, 0xFF0075FF.toInt())) }
        val buttonIcon = LayerDrawable(arrayOf(ring, tinted)).apply {
            // The icon layer is inset 9dp left and right and 7dp top and bottom inside the 42x40dp
            // tile, which leaves it 24x26dp.
            setLayerInset(1, dp(density, 9), dp(density, 7), dp(density, 9), dp(density, 7))
            // Explicit bounds are needed because `setCompoundDrawablesRelative` draws a drawable
            // at its current bounds and does not use its intrinsic size.
            setBounds(
                0, 0,
                dp(density, 42), dp(density, 40)
            )
        }
        view.setCompoundDrawablesRelative(null, buttonIcon, null, null)
    }

    fun legend(view: TextView) {
        val russian = AppLanguage.currentCode(view.context) == "ru"
        val text = SpannableStringBuilder().apply {
            // Entries are built in order false, then true: first the "running" fact icon, then the
            // planned "strength" icon.
            listOf(false, true).forEachIndexed { index, planned ->
                if (index > 0) append("     ")
                // A single space is appended as a placeholder and then replaced by the `ImageSpan`
                // over [start, start + 1).
                val start = length
                append(" ")
                val icon = SportVisuals.calendarDrawable(
                    view.context,
                    if (planned) "strength" else "running",
                    planned
                )
                // The legend icons are 14dp square.
                val size = (14 * view.resources.displayMetrics.density).toInt()
                icon.setBounds(0, 0, size, size)
                setSpan(ImageSpan(icon), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append(UiLocalizer.ui(if (planned) "  План" else "  Факт"))
            }
        }
        view.apply {
            setText(text)
            textSize = 10f
            AppTypography.applyTypeface(this, 400)
            setTextColor(0xFF4D527D.toInt())
        }
    }

    /**
     * Converts dp to pixels by truncating, not rounding. For example, 3dp at density 2.625 is
     * 7.875, which becomes 7px.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()
}
