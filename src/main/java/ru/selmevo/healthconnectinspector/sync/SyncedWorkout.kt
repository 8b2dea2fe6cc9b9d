/*
 * Holds one synced workout's id, optional title and type, time span, and a package name that can
 * be left out.
 */
package ru.selmevo.healthconnectinspector.sync

import java.time.Instant

data class SyncedWorkout(
    val id: String,
    val title: String?,
    val normalizedType: String?,
    val startedAt: Instant,
    val endedAt: Instant,
    val packageName: String = ""
)
