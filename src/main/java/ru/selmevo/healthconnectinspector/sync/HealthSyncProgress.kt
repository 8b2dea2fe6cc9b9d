/*
 * Immutable sync progress snapshot: batch of total, optional time range, operation label, saved
 * batch count.
 */
package ru.selmevo.healthconnectinspector.sync

import java.time.Instant

data class HealthSyncProgress(
    val batch: Int = 0,
    val total: Int = 0,
    val start: Instant? = null,
    val end: Instant? = null,
    val operation: String = "waiting",
    val savedBatches: Int = 0,
)
