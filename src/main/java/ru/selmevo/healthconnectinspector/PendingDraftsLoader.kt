/*
 * Reads the current account's pending food drafts.
 */
package ru.selmevo.healthconnectinspector

internal suspend fun FoodDiaryActivity.loadPendingDrafts(): List<FoodDraft> =
    FoodDiaryStore(this).use { it.pending(account) }
