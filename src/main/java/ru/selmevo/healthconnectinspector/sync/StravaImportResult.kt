package ru.selmevo.healthconnectinspector.sync

/**
 * What the server made of an uploaded activities.csv. The dates are those of the earliest and
 * latest workout added, absent when nothing was added.
 */
data class StravaImportResult(
    val totalRows: Int,
    val imported: Int,
    val skippedDuplicates: Int,
    val invalidRows: Int,
    val earliestImportedAt: String?,
    val latestImportedAt: String?,
)
