/*
 * Mirrors typed minutes onto the slider. Each valid entry moves the slider, clears the field
 * error, refreshes the hint and rebuilds the slider's description from the current maximum.
 */
package ru.selmevo.healthconnectinspector

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

internal class TimeTextWatcher(
    private val timeSlider: SeekBar,
    private val sliderMaximum: Int,
    private val time: EditText,
    private val checklist: PlanExerciseChecklist,
    private val timeHint: TextView,
) : TextWatcher {

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        val minutes = text?.toString()?.toIntOrNull()
        // Blank, non-numeric, zero or above-300 text leaves the slider, error and hint as they
        // are.
        if (minutes != null && minutes in 1..300) {
            // The maximum only grows. Typing 250 with a maximum of 120 raises it to 250 so the
            // progress fits, and a later 30 keeps 250.
            timeSlider.max = maxOf(timeSlider.max, sliderMaximum, minutes)
            timeSlider.progress = minutes
            time.error = null
            PlanExerciseChecklist.updateTimeHint(timeHint, checklist, timeSlider)
            timeSlider.contentDescription = checklist.copy(
                UiLocalizer.ui("Длительность в минутах, от 1 до ${timeSlider.max}"),
                "Duration in minutes, from 1 to ${timeSlider.max}",
            )
        }
    }

    override fun afterTextChanged(text: Editable?) = Unit
}
