/*
 * Loads the draft off the main thread. A draft in state "error" whose payload mode is "manual"
 * goes to manualFood; anything else, including a missing draft, calls beginUpload.
 */
package ru.selmevo.healthconnectinspector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun FoodDiaryActivity.resumeUploadState(requestId: String) {
    val draft = withContext(Dispatchers.IO) { loadStateDraft(requestId) }
    if (draft?.state == "error" && JSONObject(draft.payload).optString("mode") == "manual") manualFood(draft) else beginUpload(requestId)
}
