/*
 * Records whether a plan recalculation changed anything, along with a reason string.
 */
package ru.selmevo.healthconnectinspector.sync

data class TrainingPlanRecalculation(
    val changed: Boolean,
    val reason: String,
)
