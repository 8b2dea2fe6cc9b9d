/*
 * Builds the plan-adjustment dialog entirely in code. It has a header with an icon and close
 * button, a plan status label above a TrainingPlanSelectionView, a multi-line request field, a
 * hidden error label and Cancel/Apply buttons, all inside a ScrollView. create wires only Cancel
 * and Close, which both dismiss. Everything else is returned in a Handle so the caller can fill
 * the plan list, read the request, show errors and attach the Apply action. Visible texts go
 * through tr and therefore UiLocalizer.ui.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal object PlanAdjustmentDialog {

    /**
     * Views the caller needs after creation; create builds the dialog but does not show it.
     */
    data class Handle(
        val dialog: AlertDialog,
        val input: EditText,
        val error: TextView,
        val apply: Button,
        val cancel: Button,
        val close: ImageButton,
        val plans: TrainingPlanSelectionView,
        val planStatus: TextView
    )

    fun create(context: Context): Handle {
        val russian = AppLanguage.currentCode(context) == "ru"

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20))
        }

        val close = ImageButton(context).apply {
            setImageResource(R.drawable.dialog_close_approved)
            // Clearing the background drops the default button frame; 11dp padding inside the 48dp
            // button leaves a 26dp icon area (48 − 2×11).
            background = null
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(context, 11), dp(context, 11), dp(context, 11), dp(context, 11))
            contentDescription = tr("Закрыть", "Close")
        }

        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                setImageResource(R.drawable.dialog_plan_adjustment_approved)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)))
            // Zero width with weight 1 lets the title take whatever space the 44dp icon and 48dp
            // close button leave, so a long title wraps instead of pushing the close button out.
            addView(label(context, tr("Корректировка планов", "Adjust plans"), 22f, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(context, 10) })
            addView(close, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
        })

        /**
         * Starts with loading text; the caller replaces it through Handle.planStatus.
         */
        val planStatus = label(context, tr("Загружаем планы…", "Loading plans…"), 14f)
        /**
         * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, used this way throughout.
         */
        root.addView(label(context, tr("К каким планам применить?", "Which plans should change?"), 20f, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12) })
        root.addView(planStatus, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) })
        val plans = TrainingPlanSelectionView(context)
        root.addView(plans, LinearLayout.LayoutParams(-1, -2))

        root.addView(label(context, tr("Что изменить в выбранных планах?", "What should change in the selected plans?"), 16f), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12) })
        root.addView(label(context, tr("Ваше пожелание", "Your request"), 15f).apply { setTextColor(context.getColor(R.color.brand_text_secondary)) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 14) })

        val input = EditText(context).apply {
            hint = tr("Хочу завтра отдохнуть или готов завтра на длительный забег", "I want to rest tomorrow, or I am ready for a long run tomorrow")
            minLines = 4
            maxLines = 6
            gravity = Gravity.TOP or Gravity.START
            // The multi-line flag lets Enter insert line breaks, within the 4–6 visible lines set
            // above.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            background = context.getDrawable(R.drawable.bg_input)
            setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
            textSize = 16f
            setTextColor(context.getColor(R.color.brand_ink))
            setHintTextColor(context.getColor(R.color.brand_text_secondary))
            AppTypography.applyTypeface(this, 400)
        }

        /**
         * The FrameLayout overlays a 14dp corner decoration 8dp inside the input's bottom-end
         * corner; screen readers skip it.
         */
        root.addView(FrameLayout(context).apply {
            addView(input, FrameLayout.LayoutParams(-1, -2))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.dialog_plan_field_corner_approved)
                importantForAccessibility = ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, FrameLayout.LayoutParams(dp(context, 14), dp(context, 14), Gravity.BOTTOM or Gravity.END).apply {
                rightMargin = dp(context, 8)
                bottomMargin = dp(context, 8)
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 6) })

        root.addView(label(context, tr("Укажите дни и желаемую нагрузку.", "Specify the days and desired load."), 14f).apply { setTextColor(context.getColor(R.color.brand_text_secondary)) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) })
        /**
         * Empty and GONE, so it takes no space until the caller sets text and makes it visible.
         */
        val error = label(context, "", 14f).apply { visibility = View.GONE; setTextColor(context.getColor(android.R.color.holo_red_dark)) }
        root.addView(error, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 6) })

        val cancel = Button(context).apply { text = tr("Отмена", "Cancel"); StandardUi.dialogActionButton(this, true) }
        val apply = Button(context).apply { text = tr("Применить", "Apply"); StandardUi.dialogActionButton(this, false) }
        root.addView(LinearLayout(context).apply {
            // Equal weights split the row in half, and the 6dp margins on each side leave a 12dp
            // gap between the buttons.
            addView(cancel, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply { marginEnd = dp(context, 6) })
            addView(apply, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply { marginStart = dp(context, 6) })
        }, LinearLayout.LayoutParams(-1, dp(context, 48)).apply { topMargin = dp(context, 16) })

        /**
         * The ScrollView wrapper lets the tall form scroll on short screens or while the keyboard
         * is open.
         */
        val dialog = FitMeDialogBuilder(context, false)
            .setView(ScrollView(context).apply { isVerticalScrollBarEnabled = false; addView(root) })
            .create()
        /**
         * ADJUST_RESIZE shrinks the window for the keyboard so the ScrollView can bring the input
         * into view; window may be null, hence ?.
         */
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        /**
         * Apply gets no listener here; the caller attaches it through Handle.apply.
         */
        cancel.setOnClickListener { dialog.dismiss() }
        close.setOnClickListener { dialog.dismiss() }
        return Handle(dialog, input, error, apply, cancel, close, plans, planStatus)
    }

    /**
     * Returns UiLocalizer.ui of the Russian text.
     */
    private fun tr(ru: String, en: String) = UiLocalizer.ui(ru)

    private fun dp(context: Context, value: Int) =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun label(context: Context, value: String, size: Float, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = size
            // Without font padding, the margins set on each label fully define the vertical
            // spacing.
            includeFontPadding = false
            setTextColor(context.getColor(R.color.brand_ink))
            // Uses the same 700/400 weights that PickerTypography later checks for.
            AppTypography.applyTypeface(this, if (bold) 700 else 400)
        }
}
