/*
 * Room DAO over a key/value sync_state table and a sync_queue of JSON payloads. A sender takes the
 * header of the lowest-id queued row and reads its payload in byte chunks. It then either
 * acknowledges the row, which saves an optional checkpoint and deletes the row, or marks the
 * attempt failed, which keeps the row first in line.
 */
package ru.selmevo.healthconnectinspector.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface SyncDao {
    @Query("SELECT * FROM sync_state WHERE `key` = :key LIMIT 1")
    suspend fun getState(key: String): SyncStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putState(state: SyncStateEntity)

    @Insert
    suspend fun enqueue(item: SyncQueueEntity): Long

    /**
     * payloadBytes counts the bytes of the stored text, not its characters, so chunk offsets line
     * up with readQueuedPayloadChunk.
     */
    @Query("SELECT id, length(CAST(payloadJson AS BLOB)) AS payloadBytes,rangeStartMs,rangeEndMs FROM sync_queue ORDER BY id ASC LIMIT 1")
    suspend fun getOldestQueued(): SyncQueueHeader?

    // SQLite substr() counts offsets from 1
    @Query("SELECT substr(CAST(payloadJson AS BLOB), :offset, :size) FROM sync_queue WHERE id = :id")
    suspend fun readQueuedPayloadChunk(id: Long, offset: Int, size: Int): ByteArray?

    @Query("SELECT COUNT(*) FROM sync_queue")
    suspend fun queueCount(): Int

    /**
     * Runs as one transaction, so the checkpoint and the delete are both applied or neither is.
     */
    @Transaction
    suspend fun acknowledgeQueued(id: Long, checkpoint: SyncStateEntity?) {
        if (checkpoint != null) {
            putState(checkpoint)
        }
        deleteQueued(id)
    }

    @Query("DELETE FROM sync_queue WHERE id = :id")
    suspend fun deleteQueued(id: Long)

    @Query("""
        UPDATE sync_queue
        SET attemptCount = attemptCount + 1,
            lastError = :error
        WHERE id = :id
    """)
    suspend fun markAttemptFailed(id: Long, error: String)

    @Query("DELETE FROM sync_queue")
    suspend fun clearQueue()

    @Query("DELETE FROM sync_state")
    suspend fun clearState()
}
