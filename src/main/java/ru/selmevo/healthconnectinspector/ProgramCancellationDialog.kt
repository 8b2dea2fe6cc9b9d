/*
 * Shows a confirmation dialog for stopping the programme assignment behind a planned workout, and
 * sends the cancellation once the user confirms. The assignment id and the signed-in user id are
 * captured when the dialog opens, and the request runs in the caller's scope through
 * StrengthProgramApiClient. While the request runs, the controls are locked. On success the
 * matching guided session and planned-workout state are cleared and onChanged is called; on
 * failure an inline error appears and the controls are unlocked.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout
import ru.selmevo.healthconnectinspector.sync.StrengthProgramApiClient

object ProgramCancellationDialog {
    fun show(
        a: Activity,
        scope: CoroutineScope,
        workout: PlannedWorkout,
        onChanged: () -> Unit
    ) {
        // Without an assignment or a signed-in user no dialog is shown; ownerId is checked again
        // later to catch a change of account.
        val assignmentId = workout.programAssignmentId ?: return
        val ownerId = AuthSession.user?.id ?: return
        val padding = dp(a, 20)
        val content = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, dp(a, 16))
        }
        val title = label(a, tr("Отменить продолжение программы?", "Cancel this programme?"))
        title.textSize = 22f
        AppTypography.applyTypeface(title, 600)
        content.addView(title)
        val body = label(
            a,
            tr(
                "Программа исчезнет с главной. Выполненные занятия сохранятся, остальные планы не изменятся.",
                "The programme will disappear from Home. Completed sessions will be kept; other plans will stay unchanged."
            )
        )
        content.addView(body, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 12) })
        // Starts GONE so it takes no space until the read-only notice or a failed request shows
        // it.
        val error = label(a, "").apply { visibility = View.GONE }
        content.addView(error, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 8) })

        val keep = label(a, tr("Продолжать", "Keep programme"))
        StandardUi.dialogActionButton(keep, true)
        keep.isClickable = true
        keep.isFocusable = true
        val cancel = label(a, tr("Отменить", "Cancel programme"))
        StandardUi.dialogActionButton(cancel, false)
        cancel.isClickable = true
        cancel.isFocusable = true
        // Zero width with weight 1 splits the row equally between the two buttons, and the two 6dp
        // margins leave a 12dp gap.
        val row = LinearLayout(a).apply {
            addView(
                keep,
                LinearLayout.LayoutParams(0, dp(a, 48), 1f).apply {
                    marginEnd = dp(a, 6)
                }
            )
            addView(
                cancel,
                LinearLayout.LayoutParams(0, dp(a, 48), 1f).apply {
                    marginStart = dp(a, 6)
                }
            )
        }
        content.addView(row, LinearLayout.LayoutParams(-1, dp(a, 48)).apply { topMargin = dp(a, 12) })
        val dialog = FitMeDialogBuilder(a, false)
            .setView(content)
            .create()
        keep.setOnClickListener { dialog.dismiss() }
        cancel.setOnClickListener {
            // Taps are ignored once a different user, or nobody, is signed in.
            if (AuthSession.user?.id != ownerId) return@setOnClickListener
            if (ProgramLibraryQa.readOnly(a)) {
                error.text = tr("QA: отмена отключена, данные сохранены.", "QA: cancellation disabled; data preserved.")
                error.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // Disabling both buttons and making the dialog non-cancelable blocks a second request
            // or a dismissal mid-call; the failure branch restores all three.
            cancel.isEnabled = false
            keep.isEnabled = false
            dialog.setCancelable(false)
            error.visibility = View.GONE
            scope.launch {
                try {
                    StrengthProgramApiClient().cancelSequential(assignmentId)
                    // Local state is only touched if the same user is still signed in
                    if (AuthSession.user?.id == ownerId) {
                        // Only a session owned by this user for this exact workout is discarded.
                        val session = GuidedWorkoutService.session
                            ?.takeIf { it.user == ownerId && it.workout.id == workout.id }
                        if (session != null) GuidedWorkoutService.discard(a)
                        WorkoutDetailsPage.dismissPlanned(a)
                        onChanged()
                    }
                    // Closes on success even if the account changed, in which case local cleanup
                    // and onChanged were skipped.
                    dialog.dismiss()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    error.text = tr(
                        "Не удалось отменить. Проверьте соединение и повторите.",
                        "Could not cancel. Check your connection and try again."
                    )
                    error.visibility = View.VISIBLE
                    cancel.isEnabled = true
                    keep.isEnabled = true
                    dialog.setCancelable(true)
                }
            }
        }
        dialog.show()
    }

    /**
     * Truncates the result: 20dp at density 2.625 is 52.5, which gives 52 px.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Looks the text up through UiLocalizer.ui, keyed by the Russian string.
     */
    private fun tr(ru: String, en: String): String = UiLocalizer.ui(ru)

    /**
     * Base style for every text: 15sp, weight 400, brand ink colour and no font padding; the title
     * overrides size and weight.
     */
    private fun label(activity: Activity, text: String) = TextView(activity).apply {
        this.text = text
        textSize = 15f
        includeFontPadding = false
        AppTypography.applyTypeface(this, 400)
        setTextColor(activity.getColor(R.color.brand_ink))
    }
}
