package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import ru.selmevo.healthconnectinspector.sync.AppVersionInfo

/** Offers the announced version's download; a required update has no "later". */
internal fun MainActivity.showAppUpdate(update: AppVersionInfo): AlertDialog {
    val language = AppLanguage.currentCode(this)
    // Notes are keyed by language code; English stands in for a missing one.
    val notes = update.notes.optString(language).ifBlank { update.notes.optString("en") }
    val builder = FitMeDialogBuilder(this, false)
        .setTitle("${UiLocalizer.ui("Доступна новая версия")} ${update.versionName}".trim())
        .setMessage(notes)
        .setPositiveButton(UiLocalizer.ui("Скачать")) { _, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)))
        }
        .setCancelable(!update.required)
    if (!update.required) builder.setNegativeButton(UiLocalizer.ui("Позже"), null)
    return builder.show()
}
