/*
 * Time picker in the app dialog theme with a localized cancel button; each onStart restyles the
 * window background, appearance and picker typography.
 */
package ru.selmevo.healthconnectinspector

import android.app.TimePickerDialog
import android.content.Context

class FitMeTimePickerDialog(context: Context, listener: OnTimeSetListener, hour: Int, minute: Int, is24: Boolean) :
    TimePickerDialog(context, R.style.FitMeDialogTheme, listener, hour, minute, is24) {
    init {
        // Replaces the default negative button; pressing it cancels the dialog.
        setButton(BUTTON_NEGATIVE, UiLocalizer.text(context, "Отмена")) { _, _ -> cancel() }
    }

    override fun onStart() {
        super.onStart()
        window?.setBackgroundDrawable(StandardUi.dialogBackground(context))
        window?.let(AppAppearance::install)
        window?.decorView?.let(PickerTypography::install)
    }
}
