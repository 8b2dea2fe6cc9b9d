/*
 * Sends the user's wish, the chosen plan ids, the app language and recent workout feedback to the
 * server for recalculation. A changed plan refreshes the main screen; an unchanged one shows the
 * reason inside the dialog. The finally block re-enables every dialog control and clears
 * planAdjustmentInFlight whatever the outcome, so the caller is expected to lock them before
 * calling.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView

import java.util.concurrent.CancellationException

import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient

internal suspend fun MainActivity.recalculateOfferedPlan(
    rootUserId: Long,
    wishInput: String,
    planIds: List<Long>,
    dialog: AlertDialog,
    wish: EditText,
    ui: PlanAdjustmentDialog.Handle,
    sub: TextView
) {
    try {
        val recalculation = TrainingPlanApiClient().recalculate(
            AppLanguage.currentCode(this),
            WorkoutFeedbackStore.recent(this, rootUserId),
            wishInput,
            planIds
        )
        // If a different user signed in while the request ran, the result is dropped and the
        // dialog closed.
        if (AuthSession.user?.id != rootUserId) {
            dialog.dismiss()
            return
        }
        if (recalculation.changed) {
            statusView.text = recalculation.reason
            dialog.dismiss()
            renderInlineHistoryCalendar(historyCalendarMonth)
            loadActiveTrainingPlanSummary()
        } else {
            offerPlanAdjustmentShowError(
                sub,
                if (recalculation.reason == "no_active_plan") ProgressStrings.text(this, "noPlan")
                else recalculation.reason.ifBlank { UiLocalizer.ui("План не изменён") }
            )
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops; finally still runs.
        if (error is CancellationException) throw error
        offerPlanAdjustmentShowError(sub, friendlyErrorMessage(error))
    } finally {
        planAdjustmentInFlight = false
        wish.isEnabled = true
        ui.plans.enableSelection(true)
        dialog.setCancelable(true)
        ui.close.isEnabled = true
        // Apply stays disabled while no plan is selected.
        ui.apply.isEnabled = ui.plans.selectedIds.isNotEmpty()
        ui.cancel.isEnabled = true
    }
}
