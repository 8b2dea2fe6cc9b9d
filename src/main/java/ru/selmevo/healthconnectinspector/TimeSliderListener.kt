/*
 * Keeps a minutes field in step with a slider. User drags write the value into the field, and
 * starting a drag moves focus to the form and hides the keyboard.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar

internal class TimeSliderListener(
    private val time: EditText,
    private val form: LinearLayout,
    private val checklist: PlanExerciseChecklist,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Programmatic changes, such as those the text watcher makes, are ignored, so slider and
        // field never update each other in a loop.
        if (!fromUser) return
        time.setText(progress.toString())
        // Puts the cursor after the new text.
        time.setSelection(time.text.length)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        form.requestFocus()
        (checklist.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(time.windowToken, 0)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
