/*
 * Pairs a policy string with plan ids, empty unless given.
 */
package ru.selmevo.healthconnectinspector.sync

data class ProgramPlanPolicy(val value: String, val replacePlanIds: List<Long> = emptyList())
