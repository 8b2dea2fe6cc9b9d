/*
 * Builds and shows a confirmation dialog for excluding one performance result from best results.
 * The message combines the distance, the formatted duration and the date, and onConfirm runs only
 * when the positive button is pressed.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.content.Context
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import ru.selmevo.healthconnectinspector.sync.PerformanceResult

object BestResultExclusionDialog {

    private fun tr(context: Context, value: String): String = UiLocalizer.text(context, value)

    fun show(
        context: Context,
        distance: Double,
        result: PerformanceResult,
        onConfirm: () -> Unit
    ): AlertDialog {
        // Falls back to the raw timestamp when its date part can't be parsed
        val date = runCatching {
            // The first ten characters are parsed as an ISO year-month-day date and reformatted
            // day first.
            LocalDate.parse(result.performedAt.take(10)).format(
                DateTimeFormatter.ofPattern("dd.MM.yyyy")
            )
        }.getOrDefault(result.performedAt)
        // At an hour or more the hours are unpadded, so 3725 s gives "1:02:05". Below an hour
        // minutes are zero-padded, so 754 s gives "12:34".
        val time = if (result.timeSeconds >= 3600) {
            String.format("%d:%02d:%02d", result.timeSeconds / 3600, (result.timeSeconds % 3600) / 60, result.timeSeconds % 60)
        } else {
            String.format("%02d:%02d", result.timeSeconds / 60, result.timeSeconds % 60)
        }
        // The negative button has no listener, so cancelling only dismisses. The dialog is
        // returned already shown.
        return FitMeDialogBuilder(context)
            .setTitle(tr(context, "Исключить результат?"))
            .setMessage(
                "${NumberFormat.getNumberInstance().format(distance)} ${tr(context, "км")} · $time · $date\n\n" +
                    tr(context, "Результат этой тренировки на выбранной дистанции будет исключён из рекордов за период и за всё время. Вместо него появится следующий лучший результат, если он есть. Сама тренировка сохранится.")
            )
            .setNegativeButton(tr(context, "Отмена"), null)
            .setPositiveButton(tr(context, "Исключить")) { _, _ -> onConfirm() }
            .show()
    }
}
