/*
 * Pairs a day key with the revision returned by NutritionSnapshotCache.begin, which publish later
 * checks.
 */
package ru.selmevo.healthconnectinspector

internal data class NutritionSnapshotTicket(
    val key: NutritionDayKey,
    val revision: Long
)
