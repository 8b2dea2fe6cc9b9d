package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

/** The planned-workout card of the home and the training tab: its shell, its header and its plan line. */
internal object PlannedWorkoutCardUi {
    /** The same shell as the calendar's workout cards. */
    fun frame(activity: Activity): LinearLayout = LinearLayout(activity).also { WorkoutDisclosureCardStyle.apply(it) }

    /** Sport icon, title, and the time and length when the plan gives them. */
    fun header(activity: Activity, workout: PlannedWorkout): View = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(activity, 56)
        setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
        addView(ImageView(activity).apply {
            setImageDrawable(SportVisuals.calendarDrawable(activity, workout.type, planned = true))
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32)).apply { marginEnd = dp(activity, 10) })
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(text(activity, workout.title, 16f, 700))
        val details = listOfNotNull(
            workout.time?.take(5)?.takeIf { it.isNotBlank() },
            workout.durationMinutes?.let { "$it ${UiLocalizer.ui("мин")}" },
        ).joinToString(" · ")
        if (details.isNotEmpty()) column.addView(text(activity, details, 13f, 400).apply { setTextColor(0xFF4D527D.toInt()) })
        addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    /** The plan the workout belongs to; none for a workout outside a named plan. */
    fun planIdentity(context: Context, workout: PlannedWorkout): View? {
        val title = workout.planTitle?.takeIf { it.isNotBlank() } ?: return null
        return text(context, UiLocalizer.ui("План: ") + title, 13f, 400).apply {
            setPadding(dp(context, 6), 0, dp(context, 6), dp(context, 8))
        }
    }

    private fun text(context: Context, value: String, size: Float, weight: Int) = TextView(context).apply {
        text = value
        textSize = size
        includeFontPadding = false
        setTextColor(context.getColor(R.color.brand_ink))
        AppTypography.applyTypeface(this, weight)
    }

    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
