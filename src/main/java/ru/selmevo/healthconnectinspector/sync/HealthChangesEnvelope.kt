package ru.selmevo.healthconnectinspector.sync

import org.json.JSONObject
import ru.selmevo.healthconnectinspector.data.SyncStateEntity

/**
 * A queued sample-changes body together with the changes token that follows it. The token is
 * stored only when the server acknowledges the body, so an unsent page is read again.
 */
object HealthChangesEnvelope {
    fun wrap(payload: String, stateKey: String, nextToken: String): String = JSONObject()
        .put("healthChanges", JSONObject().put("stateKey", stateKey).put("nextToken", nextToken))
        .put("payload", JSONObject(payload))
        .toString()

    /** The body to send and its checkpoint, or null for a queued item that is not an envelope. */
    fun unwrap(queued: JSONObject): Pair<String, SyncStateEntity>? {
        val envelope = queued.optJSONObject("healthChanges") ?: return null
        return queued.getJSONObject("payload").toString() to
            SyncStateEntity(envelope.getString("stateKey"), textValue = envelope.getString("nextToken"))
    }
}
