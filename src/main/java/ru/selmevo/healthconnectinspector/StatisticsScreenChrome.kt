/*
 * Restyles and rearranges the statistics screen's inflated views in place: the segment toggles,
 * the sport spinner and build button, the date range inputs and the dynamics header. Every view is
 * looked up by id in the activity, so this has to run after the content view holding them is set.
 * Views that move are detached with take and re-added inside new wrapper rows or columns.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

internal object StatisticsScreenChrome {
    fun install(a: Activity, onRefresh: () -> Unit) {
        fun dp(value: Int): Int = (value * a.resources.displayMetrics.density + 0.5f).toInt()
        fun text(value: String, size: Float): TextView = TextView(a).apply {
            text = UiLocalizer.text(a, value)
            textSize = size; includeFontPadding = false
            setTextColor(a.getColor(R.color.brand_text_secondary)); AppTypography.applyTypeface(this, 400)
        }
        // A view that still has a parent cannot be added elsewhere, so it is detached first. This
        // assumes the parent is a ViewGroup.
        fun take(view: View) { (view.parent as ViewGroup).removeView(view) }

        val reportToggle = a.findViewById<android.widget.LinearLayout>(R.id.statisticsReportToggle)
        reportToggle.background = a.getDrawable(R.drawable.bg_statistics_segments)
        reportToggle.layoutParams.height = dp(48)
        listOf(R.id.statisticsSummaryModeButton, R.id.statisticsBestModeButton).forEach {
            a.findViewById<TextView>(it).apply {
                textSize = 15f; includeFontPadding = false; AppTypography.applyTypeface(this, 600)
            }
        }
        // Only the summary button gets the selection background here, and the other mode button
        // keeps its own.
        a.findViewById<TextView>(R.id.statisticsSummaryModeButton).background =
            a.getDrawable(R.drawable.bg_statistics_selection)

        a.findViewById<Spinner>(R.id.statisticsSportSpinner).apply {
            background = StandardUi.shape(a, Color.WHITE, 6, true)
            layoutParams.height = dp(48)
        }
        a.findViewById<Button>(R.id.statisticsBuildButton).let { button ->
            StandardUi.button(button)
            (button.parent as android.widget.LinearLayout).apply {
                // Spacing moves onto the button's parent row, and the top margins of the button
                // and the spinner are set to zero below.
                isBaselineAligned = false
                (layoutParams as android.widget.LinearLayout.LayoutParams).topMargin = dp(8)
            }
            (button.layoutParams as android.widget.LinearLayout.LayoutParams).topMargin = 0
            (a.findViewById<Spinner>(R.id.statisticsSportSpinner).layoutParams as android.widget.LinearLayout.LayoutParams).topMargin = 0
            // View and TextView keep separate minimum heights, so both are set to 48dp along with
            // the height itself.
            button.minimumHeight = dp(48)
            button.minHeight = dp(48)
            button.layoutParams = button.layoutParams.apply { height = dp(48) }
        }

        // Wraps each date input into a captioned column.
        a.findViewById<android.widget.EditText>(R.id.statisticsFromInput).let { fromInput ->
            a.findViewById<android.widget.EditText>(R.id.statisticsToInput).let { toInput ->
                val row = fromInput.parent as android.widget.LinearLayout
                // Both inputs leave their places, and the new columns are then appended at the end
                // of the from-input's original row.
                take(fromInput); take(toInput)
                listOf("С" to fromInput, "По" to toInput).forEachIndexed { index, (caption, input) ->
                    val column = android.widget.LinearLayout(a).apply { orientation = android.widget.LinearLayout.VERTICAL }
                    column.addView(text(caption, 15f))
                    input.background = StandardUi.shape(a, Color.WHITE, 6, true)
                    input.gravity = Gravity.CENTER
                    input.textSize = 15f; input.includeFontPadding = false; AppTypography.applyTypeface(input, 600)
                    input.setPadding(dp(8), 0, dp(8), 0)
                    // setCompoundDrawables draws the drawable with its bounds as given, so these
                    // are set first to 22x24dp. The !! throws if the resource cannot be loaded.
                    val calendarIcon = a.getDrawable(R.drawable.statistics_calendar_approved)!!.apply {
                        setBounds(0, 0, dp(22), dp(24))
                    }
                    input.setCompoundDrawables(calendarIcon, null, null, null)
                    input.compoundDrawablePadding = dp(6)
                    column.addView(input, android.widget.LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(4) })
                    // Weight 1 with zero width gives the two columns equal shares, and only the
                    // second one gets an 8dp start margin.
                    row.addView(column, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply {
                        if (index == 1) marginStart = dp(8)
                    })
                }
            }
        }

        // Puts the dynamics title and the grouping toggle on one row.
        a.findViewById<android.widget.LinearLayout>(R.id.statisticsDynamics).let { dynamics ->
            val title = dynamics.getChildAt(0) as TextView
            val toggle = a.findViewById<android.widget.LinearLayout>(R.id.statisticsGroupingToggle)
            // The title is read as the section's first child before the new row is inserted. Both
            // views are detached so that they can join that row.
            take(title); take(toggle)
            title.textSize = 20f; AppTypography.applyTypeface(title, 700); title.includeFontPadding = false
            toggle.background = a.getDrawable(R.drawable.bg_statistics_segments)
            toggle.setPadding(dp(2), dp(2), dp(2), dp(2))
            // Inserted at index 0, the new row takes the title's place at the top. The title wraps
            // its text, and the toggle fills the remaining width at 48dp.
            dynamics.addView(android.widget.LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(title, android.widget.LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
                addView(toggle, android.widget.LinearLayout.LayoutParams(0, dp(48), 1f))
            }, 0, android.widget.LinearLayout.LayoutParams(-1, -2))
        }
        listOf(R.id.statisticsGroupMonthButton, R.id.statisticsGroupYearButton).forEach {
            a.findViewById<TextView>(it).apply {
                textSize = 12f; includeFontPadding = false; AppTypography.applyTypeface(this, 600)
            }
        }
        // As with the report toggle, the month button alone gets the selection background.
        a.findViewById<TextView>(R.id.statisticsGroupMonthButton).background =
            a.getDrawable(R.drawable.bg_statistics_selection)
        a.findViewById<TextView>(R.id.statisticsPeriodTitle).apply {
            textSize = 20f; AppTypography.applyTypeface(this, 700); includeFontPadding = false
        }
    }
}
