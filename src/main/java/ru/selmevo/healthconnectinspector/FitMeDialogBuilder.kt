/*
 * Alert dialog builder that adds a default close button and removes it when the caller supplies
 * its own negative button, gives a positive or neutral button a dismiss-style label, or makes the
 * dialog non-cancelable; items use a shared adapter, and created dialogs get spacing and
 * appearance installed.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class FitMeDialogBuilder(private val owner: Context, addClose: Boolean = true) :
    AlertDialog.Builder(owner, R.style.FitMeDialogTheme) {
    /**
     * True only while the automatically added close button is still in place.
     */
    private var defaultClose = addClose

    init {
        if (addClose) super.setNegativeButton(closeText(owner), null)
    }

    companion object {
        fun closeText(context: Context) = UiLocalizer.text(context, "Закрыть")
    }

    /**
     * Non-null items go through the shared choice adapter with the same listener.
     */
    override fun setItems(items: Array<out CharSequence>?, listener: DialogInterface.OnClickListener?): AlertDialog.Builder =
        if (items == null) {
            super.setItems(items, listener)
        } else {
            super.setAdapter(StandardDialogChoiceAdapter(context, items.toList()), listener)
        }

    override fun create(): AlertDialog {
        val dialog = super.create()
        DialogButtonSpacing.install(dialog)
        dialog.window?.let(AppAppearance::install)
        return dialog
    }

    /**
     * Matches fixed dismiss labels plus their localized forms; a null text never matches.
     */
    private fun dismissLabel(text: CharSequence?) = text?.toString() in setOf(
        "Закрыть", "Close", "Отмена", "Cancel", "Позже", "Later",
        UiLocalizer.text(owner, "Закрыть"), UiLocalizer.text(owner, "Отмена"), UiLocalizer.text(owner, "Позже"),
    )

    /**
     * An explicit negative button replaces the default one, so the flag drops.
     */
    override fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
        super.setNegativeButton(text, listener).also { defaultClose = false }

    override fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
        super.setPositiveButton(text, listener).also {
            if (dismissLabel(text) && defaultClose) {
                // Clears the default close button so the dialog does not show two dismiss actions.
                super.setNegativeButton(null, null)
                defaultClose = false
            }
        }

    override fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
        super.setNeutralButton(text, listener).also {
            if (dismissLabel(text) && defaultClose) {
                super.setNegativeButton(null, null)
                defaultClose = false
            }
        }

    /**
     * Non-cancelable dialogs drop the default close button as well.
     */
    override fun setCancelable(cancelable: Boolean) =
        if (!cancelable && defaultClose) {
            super.setNegativeButton(null, null)
            defaultClose = false
            super.setCancelable(cancelable)
        } else super.setCancelable(cancelable)
}
