package ru.selmevo.healthconnectinspector.data

/**
 * updatedAtMs is set only at construction. copy() keeps the old timestamp unless a new one is
 * passed.
 */
data class SyncStateEntity(
    val key: String,
    val longValue: Long? = null,
    val textValue: String? = null,
    val updatedAtMs: Long = System.currentTimeMillis()
)
