/*
 * Inflates the manual event layout, prefills the text field with a draft and labels it with
 * today's date in dd.MM.yyyy form. The close and cancel buttons only dismiss the dialog. The save
 * button only calls onAdd, so any dismissal after saving is up to the caller through the returned
 * Handle. Every dismissal, whichever button caused it, runs onDismiss. The window's resize mode
 * for the keyboard is set only after show().
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Диалог ручного добавления события; диалог только собирает ввод.
 * Показывает диалог и возвращает [Handle] с [AlertDialog], контейнером
 * [Handle.root] и полем ввода [Handle.input].
 */
internal object ManualEventDialog {

    data class Handle(
        val dialog: AlertDialog,
        val root: LinearLayout,
        val input: EditText,
    )

    fun open(
        context: Context,
        draft: CharSequence = "",
        onAdd: () -> Unit,
        onDismiss: () -> Unit = {},
    ): Handle {
        val view = LayoutInflater.from(context).inflate(R.layout.view_manual_event_dialog, null, false)
        val root = view.findViewById<LinearLayout>(R.id.manualEventDialogRoot)
        val input = view.findViewById<EditText>(R.id.dailyActivityInput)
        input.setText(draft)
        // Moves the cursor to the end of the draft so typing continues it rather than starting
        // before it.
        input.setSelection(input.text.length)
        view.findViewById<TextView>(R.id.manualEventDate).text =
            UiLocalizer.ui("Сегодня, ") + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale("ru")))

        val dialog = FitMeDialogBuilder(context, false)
            .setView(view)
            .create()
        view.findViewById<ImageButton>(R.id.manualEventClose).setOnClickListener { dialog.dismiss() }
        val cancelButton = view.findViewById<Button>(R.id.cancelDailyActivityButton)
        StandardUi.dialogActionButton(cancelButton, outlined = true)
        cancelButton.setOnClickListener { dialog.dismiss() }
        val saveButton = view.findViewById<Button>(R.id.saveDailyActivityButton)
        StandardUi.dialogActionButton(saveButton, outlined = false)
        // Save does not dismiss; the dialog stays open after onAdd unless the caller closes it
        // through Handle.dialog.
        saveButton.setOnClickListener { onAdd() }
        // Set once on the dialog, so dismiss() from close, cancel or the caller all reach
        // onDismiss.
        dialog.setOnDismissListener { onDismiss() }
        dialog.show()
        // Окно подстраивает размер под клавиатуру, чтобы поле ввода
        // и кнопки оставались видны.
        dialog.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )

        return Handle(dialog = dialog, root = root, input = input)
    }
}
