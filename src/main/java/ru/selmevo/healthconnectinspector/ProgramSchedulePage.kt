/*
 * Opens a full-screen page where the user picks weekdays, a start date and a time for a strength
 * programme, then assigns it to the calendar. The picked values are local variables that the click
 * listeners capture and update. The add button refuses an empty weekday set, then calls the
 * programme API's assign on the given scope, using the passed plan policy or an "add" policy. On
 * success the page closes, onChanged runs and a toast shows how many sessions were created. On any
 * exception the error shows in the status line and the button is enabled again.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.ProgramPlanPolicy
import ru.selmevo.healthconnectinspector.sync.StrengthProgram
import ru.selmevo.healthconnectinspector.sync.StrengthProgramApiClient

/** Puts a programme into the calendar: weekdays, a time and a start date, then a calendar-mode assign. */
object ProgramSchedulePage {
    /**
     * The result is truncated, not rounded.
     */
    private fun dp(activity: Activity, n: Int) = (n * activity.resources.displayMetrics.density).toInt()

    fun open(activity: Activity, scope: CoroutineScope, program: StrengthProgram, onChanged: () -> Unit, plan: ProgramPlanPolicy? = null) {
        // The app theme makes this a full page, and setLayout after show stretches the window to
        // fill the screen.
        val dialog = Dialog(activity, R.style.Theme_HealthConnectInspector)
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(activity.getColor(R.color.brand_header_surface)) }
        // The header's second action closes the page and opens the profile, but only when the
        // activity is a MainActivity.
        root.addView(ApprovedPageHeader(activity, "Расписание", { dialog.dismiss() }, { dialog.dismiss(); (activity as? MainActivity)?.openProfilePage() }), LinearLayout.LayoutParams(-1, -2))
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 20)) }
        // A height of 0 with weight 1 lets the scroll area take all the space below the header.
        root.addView(ScrollView(activity).apply { setBackgroundColor(activity.getColor(R.color.brand_surface)); addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        body.addView(ImageView(activity).apply {
            setImageBitmap(ProgramScheduleReferenceArt.bitmap(activity, ProgramScheduleReferenceArt.Part.HERO))
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(-1, dp(activity, 150)))
        body.addView(label(activity, program.title, 20f, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(activity, 12) })

        // ISO weekdays (1 = Monday); the programme's sessions per week start spread over the week.
        val perWeek = program.daysPerWeek.coerceIn(1, 7)
        // Example: 3 sessions give 0*7/3+1 = 1, 7/3+1 = 3 and 14/3+1 = 5, which is Monday,
        // Wednesday and Friday; 7 sessions give every day. The sorted set keeps the list sent to
        // the server in weekday order.
        val weekdays = (0 until perWeek).map { it * 7 / perWeek + 1 }.toSortedSet()
        body.addView(label(activity, "Дни недели", 16f, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(activity, 14) })
        val days = LinearLayout(activity)
        listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEachIndexed { index, name ->
            val weekday = index + 1
            val chip = label(activity, name, 14f).apply { gravity = Gravity.CENTER; isClickable = true; isFocusable = true }
            // An unselected day gets the same flag the dialogs use for their cancel button, and a
            // selected day the flag they use for save.
            fun paint() = StandardUi.dialogActionButton(chip, weekday !in weekdays)
            // remove returns false when the day was not in the set, so the day is added instead;
            // each tap toggles it.
            chip.setOnClickListener { if (!weekdays.remove(weekday)) weekdays.add(weekday); paint() }
            paint()
            days.addView(chip, LinearLayout.LayoutParams(0, dp(activity, 44), 1f).apply { marginEnd = if (weekday < 7) dp(activity, 4) else 0 })
        }
        body.addView(days, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(activity, 8) })

        // The start date defaults to today and the time to 18:00.
        var startDate = LocalDate.now()
        var time = "18:00"
        val dateRow = row(activity, ProgramScheduleReferenceArt.Part.CALENDAR, "Начало: ${UiDateFormat.date(startDate.toString())}")
        dateRow.second.setOnClickListener {
            // DatePickerDialog counts months from 0, so the month is shifted by one in each
            // direction.
            DatePickerDialog(activity, { _, year, month, day ->
                startDate = LocalDate.of(year, month + 1, day)
                dateRow.first.text = UiLocalizer.ui("Начало: ${UiDateFormat.date(startDate.toString())}")
            }, startDate.year, startDate.monthValue - 1, startDate.dayOfMonth).show()
        }
        body.addView(dateRow.second, LinearLayout.LayoutParams(-1, dp(activity, 56)).apply { topMargin = dp(activity, 12) })
        val timeRow = row(activity, ProgramScheduleReferenceArt.Part.CLOCK, "Время: $time")
        timeRow.second.setOnClickListener {
            // time is always in "HH:mm" form, set either by the default or by the format below, so
            // both parts parse as numbers.
            val (hour, minute) = time.split(":").map { it.toInt() }
            TimePickerDialog(activity, { _, h, m ->
                time = "%02d:%02d".format(h, m)
                timeRow.first.text = UiLocalizer.ui("Время: $time")
            }, hour, minute, true).show()
        }
        body.addView(timeRow.second, LinearLayout.LayoutParams(-1, dp(activity, 56)).apply { topMargin = dp(activity, 8) })

        val status = label(activity, "", 14f).apply { visibility = View.GONE }
        body.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(activity, 10) })
        val add = label(activity, "Добавить в календарь", 16.5f).apply { StandardUi.button(this) }
        body.addView(add, LinearLayout.LayoutParams(-1, dp(activity, 56)).apply { topMargin = dp(activity, 12) })
        add.setOnClickListener {
            if (weekdays.isEmpty()) { status.visibility = View.VISIBLE; status.text = UiLocalizer.ui("Выберите хотя бы один день недели."); return@setOnClickListener }
            // The button stays disabled while the request runs, so repeated taps cannot assign the
            // programme twice.
            add.isEnabled = false
            scope.launch {
                try {
                    // The assign call uses the programme's own difficulty level.
                    val result = StrengthProgramApiClient().assign(program.id, startDate.toString(), weekdays.toList(), time,
                        level = program.difficultyLevel, policy = plan ?: ProgramPlanPolicy("add"))
                    dialog.dismiss()
                    onChanged()
                    Toast.makeText(activity, UiLocalizer.ui("Добавлено занятий: ${result.sessionCount}"), Toast.LENGTH_LONG).show()
                } catch (_: Exception) {
                    status.visibility = View.VISIBLE
                    status.text = UiLocalizer.ui("Не удалось добавить программу. Проверьте соединение и повторите.")
                    add.isEnabled = true
                }
            }
        }
        dialog.setContentView(root)
        dialog.show()
        dialog.window?.setLayout(-1, -1)
        dialog.window?.let(AppAppearance::install)
    }

    /** An icon, a value and a chevron; returns the value's text view and the row. */
    private fun row(activity: Activity, icon: ProgramScheduleReferenceArt.Part, value: String): Pair<TextView, LinearLayout> {
        // The text view is returned next to the row, so the pickers can update the shown value
        // later.
        val text = label(activity, value, 15f)
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = StandardUi.shape(activity, activity.getColor(R.color.brand_surface), 8, true)
            setPadding(dp(activity, 10), 0, dp(activity, 10), 0)
            isClickable = true
            isFocusable = true
            addView(ImageView(activity).apply { setImageBitmap(ProgramScheduleReferenceArt.bitmap(activity, icon)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28)))
            addView(text, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(activity, 10) })
            addView(ImageView(activity).apply { setImageBitmap(ProgramScheduleReferenceArt.transparentChevron(activity)) }, LinearLayout.LayoutParams(dp(activity, 12), dp(activity, 16)))
        }
        return text to row
    }

    /**
     * Every value passes through UiLocalizer.ui, including the date and time strings built at run
     * time.
     */
    private fun label(activity: Activity, value: String, size: Float, bold: Boolean = false) = TextView(activity).apply {
        text = UiLocalizer.ui(value)
        textSize = size
        includeFontPadding = false
        AppTypography.applyTypeface(this, if (bold) 600 else 400)
        setTextColor(activity.getColor(R.color.brand_ink))
    }
}
