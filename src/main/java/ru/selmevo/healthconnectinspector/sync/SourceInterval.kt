/*
 * Holds one source's value for the span from start to end.
 */
package ru.selmevo.healthconnectinspector.sync

data class SourceInterval(
    val start: Long,
    val end: Long,
    val source: String,
    val value: Double,
)
