/*
 * Room table row that stores at most one long or text value for each unique string key.
 */
package ru.selmevo.healthconnectinspector.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The updatedAtMs default is read from the clock when the object is constructed, not when Room
 * writes the row.
 */
@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey
    val key: String,
    val longValue: Long? = null,
    val textValue: String? = null,
    val updatedAtMs: Long = System.currentTimeMillis()
)
