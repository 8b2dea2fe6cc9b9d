/*
 * Row of sync_queue holding one JSON payload for a millisecond time range, with its retry count
 * and last error.
 */
package ru.selmevo.healthconnectinspector.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_queue")
data class SyncQueueEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val rangeStartMs: Long,
    val rangeEndMs: Long,
    val payloadJson: String,
    val createdAtMs: Long = System.currentTimeMillis(),
    val attemptCount: Int = 0,
    val lastError: String? = null
)
