/*
 * Asks the server to delete one item from a food log and reports the outcome, unless the screen
 * has since moved on.
 */
package ru.selmevo.healthconnectinspector

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun FoodDiaryActivity.removeFoodRequest(
    log: JSONObject,
    item: JSONObject,
    generation: Int,
    done: () -> Unit,
    failed: (String) -> Unit,
) { try {
    foodResultRequest(
        "DELETE",
        JSONObject().put("requestId", log.getString("requestId"))
            .put("itemId", item.getInt("id"))
            .put("revision", log.optInt("revision", 0)),
    )
    // busy is cleared on both paths, before any callback runs.
    busy = false
    // done runs only if the generation is unchanged and the same account is still signed in.
    if (generation == this.generation && AuthSession.user?.id == account) done()
} catch (error: Exception) {
    busy = false
    // Cancellation is passed on after busy is reset and never reaches failed.
    if (error is CancellationException) throw error
    if (generation == this.generation) failed(UserErrors.message(error, "ui.FoodDiaryActivity"))
} }
