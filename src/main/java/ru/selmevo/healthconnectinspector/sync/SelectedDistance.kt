/*
 * Holds a chosen distance in meters with its source, rank and covered milliseconds.
 */
package ru.selmevo.healthconnectinspector.sync

data class SelectedDistance(
    val meters: Double,
    val source: String,
    val rank: Int,
    val coveredMillis: Long,
)
