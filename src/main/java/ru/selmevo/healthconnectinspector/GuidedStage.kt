/*
 * Immutable stage value: phase, stepIndex and seconds are required; the rest default to round 1,
 * false or null.
 */
package ru.selmevo.healthconnectinspector

data class GuidedStage(
    val phase: GuidedPhase,
    val stepIndex: Int,
    val seconds: Int,
    val round: Int = 1,
    val estimated: Boolean = false,
    val label: String? = null,
    val instructionOverride: String? = null,
    val distanceMeters: Double? = null,
    val manual: Boolean = false
)
