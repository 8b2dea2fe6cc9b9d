/*
 * Reads the draft for a request under the current account, closing the store afterwards.
 */
package ru.selmevo.healthconnectinspector

internal fun FoodDiaryActivity.loadDraft(requestId: String): FoodDraft? = FoodDiaryStore(this).use { it.get(requestId, account) }
