/*
 * Builds and shows a confirmation dialog for deleting one training plan, with all views created in
 * code and the buttons wired afterwards by their position in the layout tree. Pressing delete
 * locks the dialog and calls the plan API inside the activity's lifecycleScope. On success it
 * dismisses the dialog and runs the caller's callback. On failure it shows an inline error
 * message, and in both cases the controls are unlocked again.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient
import java.util.concurrent.CancellationException

object PlanDeletionDialog {

    fun show(
        activity: Activity,
        planId: Long,
        title: String?,
        onDeleted: () -> Unit
    ) {
        // The deletion coroutine needs a lifecycleScope, so an activity that is not a
        // LifecycleOwner gets no dialog and no callback at all.
        val lifecycleOwner = activity as? LifecycleOwner ?: return
        fun tr(ru: String, en: String): String {
            return UiLocalizer.ui(
                ru,
            )
        }
        val isRussian = AppLanguage.currentCode(activity) == "ru"

        fun dp(value: Int): Int {
            // Rounds half up from dp to pixels. For example, at density 2.75, dp(20) gives 20 *
            // 2.75 + 0.5 = 55.5, which truncates to 55 px.
            return (value * activity.resources.displayMetrics.density + 0.5f).toInt()
        }

        fun label(text: String, strong: Boolean = false): TextView {
            return TextView(activity).apply {
                setText(text)
                textSize = if (strong) 22f else 15f
                includeFontPadding = false
                setTextColor(activity.getColor(R.color.brand_ink))
                // The heading uses weight 700 and the body text uses weight 400, matching the 22sp
                // and 15sp sizes above.
                AppTypography.applyTypeface(this, if (strong) 700 else 400)
            }
        }

        val content =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(18), dp(20), dp(16))
                addView(label(tr("Удалить план?", "Delete this plan?"), strong = true))
                addView(
                    label(
                        tr(
                            "План «${title ?: "Тренировочный план"}» и его предстоящие занятия исчезнут из списка и календаря. Выполненные тренировки и их история сохранятся. Другие планы останутся.",
                            "The plan “${title ?: "Training plan"}” and its upcoming sessions will be removed from your list and calendar. Completed workouts, their history and other plans will be kept."
                        )
                    ).apply {
                        layoutParams =
                            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                                topMargin = dp(12)
                            }
                    }
                )
                // The error label is GONE, so it takes no space until a failed delete fills it in
                // and makes it visible.
                val error =
                    label("", strong = false).apply {
                        visibility = View.GONE
                    }
                addView(
                    error,
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        topMargin = dp(10)
                    }
                )
                val cancel =
                    Button(activity).apply {
                        text = tr("Отмена", "Cancel")
                        StandardUi.dialogActionButton(this, outlined = true)
                    }
                val delete =
                    Button(activity).apply {
                        text = tr("Удалить", "Delete")
                        StandardUi.dialogActionButton(this, outlined = false)
                    }
                val row =
                    LinearLayout(activity).apply {
                        addView(
                            cancel,
                            LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                                marginEnd = dp(6)
                            }
                        )
                        addView(
                            delete,
                            LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                                marginStart = dp(6)
                            }
                        )
                    }
                addView(
                    row,
                    LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply {
                        topMargin = dp(14)
                    }
                )
            }
        val dialog =
            FitMeDialogBuilder(activity, false).setView(ScrollView(activity).apply { addView(content) }).create()
        // Children of content: title, description, error label, button row (cancel, delete).
        (content.getChildAt(content.childCount - 1) as LinearLayout)
            .getChildAt(0)
            .setOnClickListener { dialog.dismiss() }
        // These casts depend on the row staying the last child and the error label the one before
        // it. Adding a view after the row would make them throw ClassCastException.
        val deleteButton = (content.getChildAt(content.childCount - 1) as LinearLayout).getChildAt(1) as Button
        val errorView = content.getChildAt(content.childCount - 2) as TextView
        deleteButton.setOnClickListener {
            // Guards against a second tap reaching the handler before the disable below takes
            // effect, which would start a second delete request.
            if (!deleteButton.isEnabled) return@setOnClickListener
            deleteButton.isEnabled = false
            (deleteButton.parent as View).let { row ->
                (row as LinearLayout).getChildAt(0).isEnabled = false
            }
            // Back and outside taps are blocked while the request runs, so the dialog cannot
            // vanish while a result is still pending.
            dialog.setCancelable(false)
            errorView.visibility = View.GONE
            lifecycleOwner.lifecycleScope.launch {
                try {
                    // onDeleted runs only if deletePlan returns without throwing.
                    TrainingPlanApiClient().deletePlan(planId)
                    dialog.dismiss()
                    onDeleted()
                } catch (error: Exception) {
                    // Rethrowing cancellation lets the coroutine end normally when the lifecycle
                    // scope is cancelled, instead of showing it as a failed delete.
                    if (error is CancellationException) throw error
                    errorView.text =
                        tr(
                            "Не удалось удалить план. Проверьте соединение и повторите.",
                            "Could not delete the plan. Check your connection and retry."
                        )
                    errorView.visibility = View.VISIBLE
                } finally {
                    // This runs after success too, when the dialog is already dismissed. It mainly
                    // matters on failure, so the user can retry or cancel.
                    deleteButton.isEnabled = true
                    (deleteButton.parent as View).let { row ->
                        (row as LinearLayout).getChildAt(0).isEnabled = true
                    }
                    dialog.setCancelable(true)
                }
            }
        }
        dialog.show()
        // The width is set after show() so it applies to the created window: 90% of the screen
        // width, for example 972 px on a 1080 px wide display.
        dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.9f).toInt(), WRAP_CONTENT)
    }
}
