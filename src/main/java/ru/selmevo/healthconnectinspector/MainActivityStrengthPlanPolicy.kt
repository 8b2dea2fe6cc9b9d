/*
 * Opens the plan policy dialog with only strength-family plans.
 */
package ru.selmevo.healthconnectinspector

internal suspend fun MainActivity.showStrengthPlanPolicy() {
    ProgramPlanPolicyDialog.show(this, ParallelPlansQa.plans.filter { it.family == "strength" })
}
