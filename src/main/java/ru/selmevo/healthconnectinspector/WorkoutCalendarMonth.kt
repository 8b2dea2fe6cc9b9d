/*
 * Builds one month of a Monday-first calendar grid, shading days that have workouts. Tapping a day
 * puts that date in the history date field, closes the dialog and opens that day's history. If
 * loading fails, the legend shows the error in red instead.
 */
package ru.selmevo.healthconnectinspector

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.widget.GridLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient

internal suspend fun MainActivity.fillWorkoutCalendar(month: LocalDate, grid: GridLayout, legend: TextView, dialog: Dialog) {
    try {
        val start = month.withDayOfMonth(1)
        val end = month.withDayOfMonth(month.lengthOfMonth())
        // The keys are ISO yyyy-MM-dd strings, the same form LocalDate.toString gives, so lookups
        // by date match.
        val workoutsByDay = HistoryApiClient().workoutDates(start.toString(), end.toString()).associate { it.date to it.exerciseCount }
        // DayOfWeek runs from Monday as 1 to Sunday as 7, so a month that starts on a Wednesday
        // gets two blank cells first.
        val leadingEmptyCells = start.dayOfWeek.value - 1
        repeat(leadingEmptyCells) {
            grid.addView(TextView(this), GridLayout.LayoutParams().apply {
                // Zero width with weight 1 makes every column share the row width equally.
                width = 0
                height = dp(44)
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            })
        }
        for (day in 1..month.lengthOfMonth()) {
            val date = month.withDayOfMonth(day)
            val workoutCount = workoutsByDay[date.toString()] ?: 0
            val cell = TextView(this).apply {
                // The count is shown only for two or more workouts; a single workout is marked by
                // colour alone.
                text = if (workoutCount > 1) "$day\n${workoutCount}×" else day.toString()
                gravity = Gravity.CENTER
                textSize = 14f
                isClickable = true
                isFocusable = true
                setTextColor(Color.parseColor(if (workoutCount > 0) "#173A5E" else "#0B1F38"))
                setBackgroundColor(Color.parseColor(if (workoutCount > 0) "#BFDDF5" else "#F8FAFC"))
                setOnClickListener {
                    historyDateInput.setText(date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                    dialog.dismiss()
                    openHistoryDay()
                }
            }
            grid.addView(cell, GridLayout.LayoutParams().apply {
                width = 0
                height = dp(44)
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(dp(2), dp(2), dp(2), dp(2))
            })
        }
    } catch (e: Exception) {
        // Cells that were already added stay in the grid.
        legend.text = UserErrors.message(e)
        legend.setTextColor(Color.parseColor("#B42318"))
    }
}
