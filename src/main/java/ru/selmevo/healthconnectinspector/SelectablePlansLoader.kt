/*
 * Fetches the active plans into the dialog's plan list, choosing which to pre-check; on failure
 * only the status line changes.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog

import java.util.concurrent.CancellationException

import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient

internal suspend fun MainActivity.loadSelectablePlans(
    rootUserId: Long,
    dialog: AlertDialog,
    ui: PlanAdjustmentDialog.Handle,
    preselected: Set<Long>
) {
    try {
        val active = TrainingPlanApiClient().active().plans
        // Skips binding if the user changed or the dialog closed during loading.
        if (AuthSession.user?.id != rootUserId || !dialog.isShowing) return
        ui.plans.bind(
            active,
            preselected.ifEmpty { active.singleOrNull()?.id?.let { setOf(it) }.orEmpty() }
        )
        ui.planStatus.text = UiLocalizer.ui(
            if (active.isEmpty()) "Нет активных планов" else
                "Отметьте один или несколько планов. Остальные сохранятся."
        )
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        ui.planStatus.text = UiLocalizer.ui("Не удалось загрузить планы. Закройте окно и повторите.")
    }
}
