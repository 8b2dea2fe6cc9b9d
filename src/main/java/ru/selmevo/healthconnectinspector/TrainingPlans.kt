/*
 * Loads, generates and adjusts training plans, and saves FIT downloads.
 * loadActiveTrainingPlanSummary fetches the active plans, caches them for offline use and hands
 * them to renderActiveTrainingPlan. generateTrainingPlan validates the goal, asks for an add or
 * replace policy, calls the server and then calls onTrainingPlansChanged, which redraws the
 * calendar month, reloads the summary and refreshes the open day. Each background job first
 * captures the signed-in account id and drops its result if another account is signed in when it
 * finishes.
 */
package ru.selmevo.healthconnectinspector

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.ActiveTrainingPlan
import ru.selmevo.healthconnectinspector.sync.OfflineTrainingCache
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient
import ru.selmevo.healthconnectinspector.sync.TrainingPlanRequestException

/** The active plans' goal banner and summary; the saved copy when offline. */
internal fun MainActivity.loadActiveTrainingPlanSummary() {
    // Captured before the request, so a result that arrives after a sign-out or account switch is
    // discarded below.
    val account = AuthSession.user?.id ?: return
    scope.launch {
        val active = try {
            // A successful fetch overwrites the offline copy, so it can stand in when the next
            // fetch fails.
            TrainingPlanApiClient().active().also {
                OfflineTrainingCache.saveActivePlan(this@loadActiveTrainingPlanSummary, it.summary, it.endDate, it.workoutCount, it.goal, it.startingFitness)
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled job is not treated as being offline; with no
            // saved copy either, nothing is drawn.
            if (error is CancellationException) throw error
            OfflineTrainingCache.loadActivePlan(this@loadActiveTrainingPlanSummary) ?: return@launch
        }
        if (AuthSession.user?.id != account) return@launch
        renderActiveTrainingPlan(active)
    }
}

private fun MainActivity.renderActiveTrainingPlan(active: ActiveTrainingPlan) {
    val banner = findViewById<TrainingGoalCardView>(R.id.trainingGoalBanner)
    val summary = findViewById<TextView>(R.id.trainingPlanSummaryText)
    // The headline falls back from the goal to the first plan's title, then to the summary. For
    // example, no goal with plans "10K" and "Base" gives "10K", and a secondary line of "Планов:
    // 2" plus any end date and workout count.
    val primary = active.goal ?: active.plans.firstOrNull()?.title ?: active.summary
    if (primary != null) {
        val secondary = listOfNotNull(
            active.plans.size.takeIf { it > 1 }?.let { "${UiLocalizer.ui("Планов")}: $it" },
            active.endDate?.let { "${UiLocalizer.ui("до")} ${UiDateFormat.date(it)}" },
            active.workoutCount?.let { "${UiLocalizer.ui("Тренировок")}: $it" },
        ).joinToString(" · ")
        banner.setGoal(primary, secondary)
    }
    banner.visibility = if (primary != null) View.VISIBLE else View.GONE
    summary.text = active.summary.orEmpty()
    // Only a null summary hides the view; an empty string keeps it visible with no text.
    summary.visibility = if (active.summary != null) View.VISIBLE else View.GONE
}

/** Plans changed on the server: the month, the banner and the open day follow. */
internal fun MainActivity.onTrainingPlansChanged() {
    // Month, banner and day reload in this order; the first two launch their own coroutines and
    // return at once.
    renderInlineHistoryCalendar(historyCalendarMonth)
    loadActiveTrainingPlanSummary()
    refreshSelectedCalendarDay()
}

/**
 * Creates a plan from the goal and the starting-fitness answers, after the add/replace choice
 * when plans are active.
 */
internal fun MainActivity.generateTrainingPlan() {
    val account = AuthSession.user?.id ?: return
    val body = findViewById<LinearLayout>(R.id.trainingPlanBody)
    val goalInput = findViewById<EditText>(R.id.trainingPlanGoalInput)
    val button = findViewById<View>(R.id.generateTrainingPlanButton)
    // Null when no TrainingBaselineForm is among the plan body's children; the request then
    // carries the goal alone.
    val form = (0 until body.childCount).map(body::getChildAt).filterIsInstance<TrainingBaselineForm>().firstOrNull()
    val language = AppLanguage.currentCode(this)
    val goal = goalInput.text.toString().trim()
    // An empty goal gets its own message; otherwise the length check runs, and its last argument
    // says whether the app language is Russian.
    val goalError = if (goal.isEmpty()) UiLocalizer.ui("Опишите цель плана")
    else TrainingPlanTextLimits.error(goal, TrainingPlanTextLimits.GOAL, language == "ru")
    if (goalError != null) {
        goalInput.error = goalError
        goalInput.requestFocus()
        PlanCreationLayout.showStatus(body, goalError)
        return
    }
    // An invalid form stops here, before the button is put in progress.
    if (form != null && !form.validateLength()) return
    setViewProgress(button, true)
    scope.launch {
        try {
            // A null policy ends the job; the finally block still takes the button out of
            // progress.
            val policy = ProgramPlanPolicyDialog.chooseTrainingPlan(this@generateTrainingPlan) ?: return@launch
            PlanCreationLayout.showStatus(body, "Составляем план…")
            // The form's context is appended only when it has answers, so an unanswered form adds
            // nothing to the goal text.
            val request = goal + (form?.takeIf { it.hasAnswers() }?.contextForPlan().orEmpty())
            val plan = TrainingPlanApiClient().generate(request, language, policy.replacePlanIds)
            // The plan exists on the server either way, but its status is not shown to a different
            // account.
            if (AuthSession.user?.id != account) return@launch
            PlanCreationLayout.showStatus(
                body,
                listOfNotNull(
                    "${UiLocalizer.ui("План составлен")}: ${UiLocalizer.ui("тренировок")} ${plan.workoutCount}",
                    plan.endDate?.let { "${UiLocalizer.ui("до")} ${UiDateFormat.date(it)}" },
                ).joinToString(", "),
            )
            onTrainingPlansChanged()
        } catch (error: Exception) {
            // Rethrown so cancellation skips the error display; finally still resets the button.
            if (error is CancellationException) throw error
            // Plan-request errors supply their own text in the current language; any other error
            // gets the general friendly message.
            PlanCreationLayout.showStatus(
                body,
                if (error is TrainingPlanRequestException) error.userMessage(language) else friendlyErrorMessage(error),
            )
        } finally {
            setViewProgress(button, false)
        }
    }
}

/** The "Корректировка планов" dialog: pick plans, say what to change, recalculate. */
internal fun MainActivity.offerPlanAdjustment() {
    val account = AuthSession.user?.id ?: return
    // The in-flight flag is set on apply below, and while it stays set no second dialog opens.
    if (planAdjustmentInFlight) return
    val ui = PlanAdjustmentDialog.create(this)
    ui.apply.isEnabled = false
    // Apply is enabled only with at least one plan selected and no request running; this check
    // runs again on each selection change.
    ui.plans.onChanged = { ui.apply.isEnabled = !planAdjustmentInFlight && ui.plans.selectedIds.isNotEmpty() }
    ui.apply.setOnClickListener {
        val wish = ui.input.text.toString().trim()
        // An over-long wish shows in the dialog's error line and leaves every control editable.
        TrainingPlanTextLimits.error(wish, TrainingPlanTextLimits.ADJUSTMENT, AppLanguage.currentCode(this) == "ru")?.let {
            offerPlanAdjustmentShowError(ui.error, it)
            return@setOnClickListener
        }
        // Everything that could change or close the request stays off until it ends.
        planAdjustmentInFlight = true
        ui.error.visibility = View.GONE
        ui.input.isEnabled = false
        ui.plans.enableSelection(false)
        ui.dialog.setCancelable(false)
        ui.close.isEnabled = false
        ui.apply.isEnabled = false
        ui.cancel.isEnabled = false
        // The selected ids are read at click time, after the selection was locked.
        scope.launch { recalculateOfferedPlan(account, wish, ui.plans.selectedIds, ui.dialog, ui.input, ui, ui.error) }
    }
    ui.dialog.show()
    // Selectable plans load after the dialog is on screen.
    scope.launch { loadSelectablePlans(account, ui.dialog, ui, emptySet()) }
}

internal fun MainActivity.offerPlanAdjustmentShowError(view: TextView, message: String) {
    view.text = message
    view.visibility = View.VISIBLE
}

/** The document picked for a FIT download gets the bytes kept for it. */
internal fun MainActivity.saveFitFile(uri: Uri?) {
    // The bytes are taken and cleared first, so a cancelled picker (null uri) drops them too and a
    // later pick cannot write them again.
    val bytes = pendingFitBytes
    pendingFitBytes = null
    if (uri == null || bytes == null) return
    scope.launch {
        statusView.text = try {
            // The write runs on the IO dispatcher; a null stream becomes FileNotFoundException so
            // it takes the same error path as a failed write.
            withContext(Dispatchers.IO) {
                (contentResolver.openOutputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { it.write(bytes) }
            }
            UiLocalizer.ui("FIT-файл сохранён")
        } catch (error: Exception) {
            // Cancellation propagates instead of turning into a status message.
            if (error is CancellationException) throw error
            friendlyErrorMessage(error)
        }
    }
}

/** Plan codes the server sends as values (intensity) shown as words. */
internal fun MainActivity.localizeInternalTerms(text: String): String =
    Regex("\\b(easy|moderate|hard)\\b").replace(text) { match ->
        UiLocalizer.ui(
            when (match.value) {
                "easy" -> "лёгкая"
                "moderate" -> "умеренная"
                else -> "высокая"
            },
        )
    }
