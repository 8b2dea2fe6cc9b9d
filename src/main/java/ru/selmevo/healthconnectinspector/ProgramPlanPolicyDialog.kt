/*
 * Loads the user's active training plans and, when there are any, shows a modal dialog that
 * suspends the caller until they choose to add the new plan alongside or to replace selected
 * plans. The result is a ProgramPlanPolicy, or null if the dialog closes without confirming. show
 * builds the whole layout in code, and two local flags, replacing and chosen, drive refresh().
 * refresh() restyles the two option buttons, shows or hides the plan list and enables Continue.
 * The continuation is resumed at most once: by Continue with a policy, or by the dismiss listener
 * with null.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import ru.selmevo.healthconnectinspector.sync.ProgramPlanPolicy
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient
import ru.selmevo.healthconnectinspector.sync.TrainingPlanChoice

/** Asks whether a new plan is added alongside the active plans or replaces selected ones. */
object ProgramPlanPolicyDialog {
    /**
     * Only plans whose family is "strength" are offered. When there are none, an add policy is
     * returned without showing anything, so this path never yields null.
     */
    suspend fun choose(a: Activity): ProgramPlanPolicy? {
        val active = TrainingPlanApiClient().active()
        val plans = active.plans.filter { it.family == "strength" }
        if (plans.isEmpty()) return ProgramPlanPolicy("add")
        return show(a, plans)
    }

    /**
     * Offers every active plan whatever its family, using the non-catalogue wording and with no
     * option preselected.
     */
    suspend fun chooseTrainingPlan(a: Activity): ProgramPlanPolicy? {
        val plans = TrainingPlanApiClient().active().plans
        if (plans.isEmpty()) return ProgramPlanPolicy("add")
        return show(a, plans, catalogue = false)
    }

    /**
     * Views are created and dialog.show() is called directly inside the suspend block, so this
     * must be called on the main thread.
     */
    suspend fun show(
        a: Activity,
        plans: List<TrainingPlanChoice>,
        catalogue: Boolean = true,
    ): ProgramPlanPolicy? = suspendCancellableCoroutine { cont ->
        val ru = AppLanguage.currentCode(a) == "ru"
        // replacing records which option is picked, and chosen records whether one is picked at
        // all. Outside the catalogue, Continue stays disabled until the user taps an option.
        var replacing = false
        // From the catalogue, adding alongside is preselected.
        var chosen = catalogue
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(20), a.dp(18), a.dp(20), a.dp(16))
        }
        root.addView(
            a.label(
                localized(
                    if (catalogue) "Добавление силовой программы" else "Создание тренировочного плана",
                    if (catalogue) "Add a strength programme" else "Create a training plan",
                ),
                bold = true,
            ),
        )
        root.addView(
            a.label(
                localized(
                    if (catalogue) {
                        "У вас уже есть силовые планы. Как добавить программу? Темповые планы сохранятся."
                    } else {
                        "У вас есть действующие планы. Добавить новый параллельно или заменить выбранные планы того же типа? Остальные сохранятся."
                    },
                    if (catalogue) {
                        "You already have strength plans. Choose how to add the programme. Distance plans will be kept."
                    } else {
                        "You have active plans. Add another alongside them or replace selected plans of the same type? Other plans will be kept."
                    },
                ),
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = a.dp(10) }
            },
        )
        val selection = TrainingPlanSelectionView(a).apply {
            // A single plan is preticked, so tapping Replace enables Continue at once. With
            // several plans, the user must tick at least one.
            bind(plans, if (plans.size == 1) setOf(plans.first().id) else emptySet())
            visibility = android.view.View.GONE
        }
        val addButton = TextView(a)
        val replaceButton = TextView(a)
        val ok = Button(a).apply {
            text = localized("Продолжить", "Continue")
            StandardUi.dialogActionButton(this, false)
        }
        addButton.apply {
            text = localized("Добавить параллельно", "Add alongside")
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                a.dp(48),
            ).apply { topMargin = a.dp(12) }
        }
        root.addView(addButton)
        replaceButton.apply {
            text = localized(
                if (catalogue) "Заменить силовой план" else "Заменить действующий план",
                if (catalogue) "Replace strength plan" else "Replace an active plan",
            )
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                a.dp(48),
            ).apply { topMargin = a.dp(4) }
        }
        root.addView(replaceButton)
        root.addView(selection, LinearLayout.LayoutParams(-1, -2))
        // The option currently picked gets the same style flag as Continue (false), and the other
        // gets Cancel's flag (true). Before any choice, both get true.
        fun refresh() {
            StandardUi.dialogActionButton(addButton, !chosen || replacing)
            StandardUi.dialogActionButton(replaceButton, !chosen || !replacing)
            selection.visibility = if (replacing) android.view.View.VISIBLE else android.view.View.GONE
            // For example, after Replace is picked with nothing ticked, Continue stays disabled
            // until a plan is selected.
            ok.isEnabled = chosen && (!replacing || selection.selectedIds.isNotEmpty())
        }
        addButton.setOnClickListener {
            replacing = false
            chosen = true
            refresh()
        }
        replaceButton.setOnClickListener {
            replacing = true
            chosen = true
            refresh()
        }
        // Each tick or untick re-runs refresh so the Continue state tracks the selection.
        selection.onChanged = { refresh() }
        root.addView(
            a.label(
                localized(
                    "При замене выполненные тренировки и связь с прежним планом сохраняются.",
                    "Replacing a plan keeps completed workouts and their original plan links.",
                ),
            ).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = a.dp(12) }
            },
        )
        val cancel = Button(a).apply {
            text = localized("Отмена", "Cancel")
            StandardUi.dialogActionButton(this, true)
        }
        root.addView(
            LinearLayout(a).apply {
                addView(
                    cancel,
                    LinearLayout.LayoutParams(0, a.dp(48), 1f).apply { marginEnd = a.dp(6) },
                )
                addView(
                    ok,
                    LinearLayout.LayoutParams(0, a.dp(48), 1f).apply { marginStart = a.dp(6) },
                )
                layoutParams = LinearLayout.LayoutParams(-1, a.dp(48)).apply { topMargin = a.dp(14) }
            },
        )
        val dialog = FitMeDialogBuilder(a, false)
            .setView(
                ScrollView(a).apply {
                    addView(root)
                    isVerticalScrollBarEnabled = false
                },
            )
            .create()
        cancel.setOnClickListener { dialog.dismiss() }
        // Dismissing after Continue also fires this listener. By then the continuation is no
        // longer active, so null is not delivered on top of the chosen policy.
        dialog.setOnDismissListener { if (cont.isActive) cont.resume(null) }
        ok.setOnClickListener {
            // Repeats the enable condition from refresh so the result always matches a valid
            // state.
            if (chosen && (!replacing || selection.selectedIds.isNotEmpty())) {
                if (cont.isActive) {
                    // Replace with plans 7 and 9 ticked yields ("replace", [7, 9]). Add always
                    // carries an empty id list.
                    cont.resume(ProgramPlanPolicy(if (replacing) "replace" else "add", if (replacing) selection.selectedIds else emptyList()))
                }
                dialog.dismiss()
            }
        }
        // Cancellation can arrive off the main thread, so the dismissal is posted to the UI
        // thread. The dismiss listener then finds the continuation inactive and resumes nothing.
        cont.invokeOnCancellation { a.runOnUiThread { dialog.dismiss() } }
        refresh()
        dialog.show()
        // Must run after show() so that the window exists. The width is 90% of the screen, e.g.
        // 1080 px gives 972 px, and the height wraps the content.
        dialog.window?.setLayout((a.resources.displayMetrics.widthPixels * 0.9f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun localized(source: String, english: String): String =
        UiLocalizer.ui(source)

    /**
     * Rounds to the nearest pixel, e.g. 20 dp at density 2.75 gives 55 + 0.5, which truncates to
     * 55 px.
     */
    private fun Activity.dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun Activity.label(
        text: String,
        bold: Boolean = false,
    ): TextView = TextView(this).apply {
        this.text = text
        // Titles use 22 sp at weight 700, and body text uses 15 sp at weight 400.
        textSize = if (bold) 22f else 15f
        includeFontPadding = false
        AppTypography.applyTypeface(this, if (bold) 700 else 400)
        setTextColor(getColor(R.color.brand_ink))
    }
}
