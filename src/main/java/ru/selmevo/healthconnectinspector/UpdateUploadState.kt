package ru.selmevo.healthconnectinspector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun FoodDiaryActivity.updateUploadState(requestId: String, stateView: FoodUploadStatusView) {
    val draft = withContext(Dispatchers.IO) { loadUploadDraft(requestId) }
    // Results arriving after the screen changed mode or upload are dropped.
    if (mode != "upload" || activeUploadId != requestId) return
    // A ready draft is already stored (a manual entry is sent before this screen): its day is shown.
    if (draft?.state == "ready") return stats()
    // A missing or malformed payload gives null, so it reads as non-manual with no name.
    val payload = runCatching { JSONObject(draft?.payload.orEmpty()) }.getOrNull()
    stateView.setRequest(payload?.optString("mode") == "manual", payload?.optString("name").orEmpty(), UserErrors.storedMessage(draft?.message.orEmpty()))
}
