/*
 * Builds one calendar cell as a vertical LinearLayout on a state-list background: the day number,
 * a fixed-height row of workout icons and an optional weather line. The calendar toggles
 * isSelected to move the blue ring. Today gets a tinted default background and a bold number, and
 * days outside the month are drawn faded. The content description gives screen readers the date,
 * the counts and the weather.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate

/**
 * One day of the training calendar: the day number, up to two icons of completed and of planned
 * workouts, and the weather label when the plan has one.
 */
class CalendarDayCell(
    activity: MainActivity,
    val date: LocalDate,
    workoutTypes: List<String>,
    exerciseCount: Int,
    plannedTypes: List<String>,
    plannedCount: Int,
    weatherLabel: String?,
    selected: Boolean,
    outsideMonth: Boolean,
) : LinearLayout(activity) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        isClickable = true
        isFocusable = true
        setPadding(0, activity.dp(3), 0, activity.dp(2))
        // The selected day gets the blue ring; isSelected is switched by the calendar on taps.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), GradientDrawable().apply {
                setColor(activity.getColor(R.color.brand_surface))
                setStroke(activity.dp(2), activity.getColor(R.color.brand_blue))
                cornerRadius = activity.dp(8).toFloat()
            })
            // The empty state set matches every state, so it must stay after the selected entry,
            // because a StateListDrawable uses the first state that matches.
            addState(intArrayOf(), GradientDrawable().apply {
                setColor(if (date == LocalDate.now()) Color.parseColor("#E8F6FF") else Color.TRANSPARENT)
                cornerRadius = activity.dp(8).toFloat()
            })
        }
        isSelected = selected
        alpha = if (outsideMonth) 0.45f else 1f
        addView(TextView(activity).apply {
            text = date.dayOfMonth.toString()
            textSize = 13f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(activity.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, if (date == LocalDate.now()) 700 else 400)
        })
        val icons = LinearLayout(activity).apply { gravity = Gravity.CENTER }
        // A count without types (older cache entries) still shows one icon per workout.
        fun kinds(types: List<String>, count: Int) = types.ifEmpty { List(count) { "other" } }.take(2)
        // Each list falls back to generic icons and is cut to two. No types with a count of 3
        // gives two "other" icons, and three types give only the first two, so a cell shows at
        // most four icons.
        kinds(workoutTypes, exerciseCount).forEach { icons.addIcon(activity, it, false) }
        kinds(plannedTypes, plannedCount).forEach { icons.addIcon(activity, it, true) }
        // A fixed 18 dp row keeps the cells of a week aligned even when a day has no icons.
        addView(icons, LayoutParams(LayoutParams.MATCH_PARENT, activity.dp(18)).apply { topMargin = activity.dp(2) })
        if (weatherLabel != null) {
            addView(TextView(activity).apply {
                text = weatherLabel
                textSize = 9f
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setTextColor(activity.getColor(R.color.brand_text_secondary))
            })
        }
        // Zero counts and a null label drop out. For example, 0 done, 2 planned and no weather
        // read as the date followed by the planned part only.
        contentDescription = listOfNotNull(
            date.toString(),
            exerciseCount.takeIf { it > 0 }?.let { "${UiLocalizer.ui("Выполнено")}: $it" },
            plannedCount.takeIf { it > 0 }?.let { "${UiLocalizer.ui("По плану")}: $it" },
            weatherLabel,
        ).joinToString(", ")
    }

    /**
     * Completed and planned icons differ only by the planned flag passed to SportVisuals. Each
     * icon is 16 dp with 1 dp margins on both sides.
     */
    private fun LinearLayout.addIcon(activity: MainActivity, type: String, planned: Boolean) {
        addView(ImageView(activity).apply {
            setImageDrawable(SportVisuals.calendarDrawable(activity, type, planned))
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LayoutParams(activity.dp(16), activity.dp(16)).apply { marginStart = activity.dp(1); marginEnd = activity.dp(1) })
    }
}
