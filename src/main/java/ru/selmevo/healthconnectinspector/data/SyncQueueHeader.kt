/*
 * Value holder for an id, a payload size in bytes and a start and end time in milliseconds.
 */
package ru.selmevo.healthconnectinspector.data

data class SyncQueueHeader(
    val id: Long,
    val payloadBytes: Int,
    val rangeStartMs: Long,
    val rangeEndMs: Long
)
