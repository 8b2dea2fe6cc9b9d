/*
 * Builds and shows a confirmation dialog for excluding a workout, and calls the caller's callback
 * only when Delete is pressed. show builds the layout by hand: a title row with a close icon, an
 * explanatory paragraph, and a row with equal-width Cancel and Delete buttons. The whole layout is
 * wrapped in a ScrollView and handed to FitMeDialogBuilder. Every visible string goes through tr
 * and every size through dp. Close and Cancel only dismiss the dialog.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Confirms logical exclusion without pretending to delete external data. */
internal object WorkoutDeleteDialog {

    fun show(context: Context, onDelete: () -> Unit) {
        val isRussian = AppLanguage.currentCode(context) == "ru"

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 20))
        }
        // Created before the dialog exists so its click listener can be attached once the dialog
        // is built below; 11dp padding inside the 48dp square leaves a 26dp icon area.
        val closeButton = ImageButton(context).apply {
            setImageResource(R.drawable.dialog_close_approved)
            setBackground(null)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(context, 11), dp(context, 11), dp(context, 11), dp(context, 11))
            contentDescription = tr("Закрыть", "Close")
        }
        root.addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 lets the title fill whatever space the fixed 48dp close
                // button leaves.
                addView(
                    label(context, tr("Удалить тренировку?", "Delete workout?"), 22f, bold = true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(closeButton, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
            }
        )
        root.addView(
            label(
                context,
                tr(
                    "Запись и её известные дубли будут исключены из учёта. Если она выполняла действующий план, план снова станет невыполненным. Данные в Garmin и Google Fit не удаляются.",
                    "This workout and its known duplicates will be excluded. A linked active plan will become incomplete again. Garmin and Google Fit data are not deleted.",
                ),
                16f,
            ),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 12) }
        )

        val cancel = Button(context).apply {
            text = tr("Отмена", "Cancel")
            StandardUi.dialogActionButton(this, outlined = true)
        }
        val delete = Button(context).apply {
            text = tr("Удалить", "Delete")
            StandardUi.dialogActionButton(this, outlined = false)
        }
        root.addView(
            LinearLayout(context).apply {
                // Both buttons have weight 1 on zero width, so they split the row equally; the 6dp
                // end and start margins add up to a 12dp gap between them.
                addView(cancel, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply { marginEnd = dp(context, 6) })
                addView(delete, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply { marginStart = dp(context, 6) })
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)).apply { topMargin = dp(context, 16) }
        )

        // The title row already carries its own close button, so addClose is false; the ScrollView
        // keeps the paragraph and buttons reachable when the content is taller than the screen.
        val dialog = FitMeDialogBuilder(context, addClose = false)
            .setView(ScrollView(context).apply { addView(root) })
            .create()
        closeButton.setOnClickListener { dialog.dismiss() }
        cancel.setOnClickListener { dialog.dismiss() }
        // The dialog is dismissed before onDelete runs, so it is already closing even if the
        // callback throws.
        delete.setOnClickListener {
            dialog.dismiss()
            onDelete()
        }
        dialog.show()
    }

    // The Russian source text is the localization key; UiLocalizer resolves the shown text.
    private fun tr(russian: String, english: String): String {
        return UiLocalizer.ui(russian)
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 20dp gives 52.5 + 0.5 = 53px, whereas the
     * truncating dp in WorkoutDisclosureHeader would give 52.
     */
    private fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Bold maps to font weight 700 and regular to 400; font padding is dropped so the text sits
     * tightly in its row.
     */
    private fun label(context: Context, text: String, sizeSp: Float, bold: Boolean = false): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = sizeSp
            includeFontPadding = false
            setTextColor(context.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, if (bold) 700 else 400)
        }
    }
}
