/*
 * Date picker in the app dialog theme with a localized cancel button; each onStart restyles the
 * window background, appearance and picker typography.
 */
package ru.selmevo.healthconnectinspector

import android.app.DatePickerDialog
import android.content.Context

class FitMeDatePickerDialog : DatePickerDialog {
    constructor(context: Context, listener: OnDateSetListener, year: Int, month: Int, day: Int) :
        super(context, R.style.FitMeDialogTheme, listener, year, month, day) {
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
