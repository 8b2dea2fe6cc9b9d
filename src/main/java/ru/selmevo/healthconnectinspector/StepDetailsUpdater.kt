/*
 * Binds one step's details refresh into a no-argument function, so it can be stored and invoked
 * later.
 */
package ru.selmevo.healthconnectinspector

import android.widget.TextView

internal class StepDetailsUpdater(
    private val details: TextView,
    private val checklist: PlanExerciseChecklist,
    private val step: PlanExerciseStep,
) : () -> Unit {
    override fun invoke() = PlanExerciseChecklist.updateDetails(details, checklist, step)
}
