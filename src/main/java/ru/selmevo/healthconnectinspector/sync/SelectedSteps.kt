/*
 * Holds a chosen step count with its source, rank and covered milliseconds, which default to zero.
 */
package ru.selmevo.healthconnectinspector.sync

data class SelectedSteps(
    val count: Long,
    val source: String,
    val rank: Int,
    val coveredMillis: Long = 0L,
)
