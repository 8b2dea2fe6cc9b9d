/*
 * Lists the current account's pending drafts, closing the store after the read.
 */
package ru.selmevo.healthconnectinspector

internal fun FoodDiaryActivity.pendingDrafts(): List<FoodDraft> =
    FoodDiaryStore(this).use { it.pending(account) }
