/*
 * Keeps home-screen data in the "fitme360" preferences. presentMovement stabilises steps and
 * distance by remembering the last accepted pair for the same user and date under "movement_pair".
 * save stores a trimmed copy of the home data plus the daily assessment under "home_snapshot".
 * load returns that snapshot only when the user, today's date and the app language still match.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.DailySummaryResponse

object HomeSnapshotStore {
    /**
     * savedAt is epoch milliseconds from save; summary is null when no assessment was stored.
     */
    data class Snapshot(
        val context: JSONObject,
        val summary: DailySummaryResponse?,
        val savedAt: Long,
    )

    /**
     * Works on a reparsed copy of "activity", so the caller's object is left unchanged; get calls
     * throw JSONException when one of the four movement keys is absent.
     */
    @Throws(JSONException::class)
    fun presentMovement(context: Context, user: Long, date: String, data: JSONObject): JSONObject? {
        val activity = data.optJSONObject("activity") ?: return null
        val presented = JSONObject(activity.toString())
        val preferences = context.getSharedPreferences("fitme360", Context.MODE_PRIVATE)
        // Last stored movement values, valid only for the same user and date.
        val remembered = runCatching {
            val stored = JSONObject(preferences.getString("movement_pair", null) ?: "{}")
            if (
                stored.optLong("user") == user &&
                stored.optString("date") == date
            ) {
                stored.optJSONObject("activity")
            } else {
                null
            }
        }.getOrNull()
        val incomingSnapshot = presented.presentMovementSnapshot()
        val rememberedSnapshot = remembered?.presentMovementSnapshot()
        val pairSource = MovementSnapshotPolicy.choose(incomingSnapshot, rememberedSnapshot)

        /**
         * The flag reflects only the incoming reading, even when remembered values are shown
         * instead.
         */
        presented.put("movementPending", !incomingSnapshot.ready)
        /**
         * Three outcomes: no usable pair blanks steps and distance but leaves the sources; a
         * pending reading with a remembered pair shows the remembered four fields; otherwise the
         * current four fields are stored as the new remembered pair.
         */
        if (pairSource == null) {
            presented.put("steps", JSONObject.NULL).put("distanceM", JSONObject.NULL)
        } else if (!incomingSnapshot.ready && remembered != null) {
            listOf("steps", "distanceM", "stepsSource", "distanceSource").forEach {
                presented.put(it, remembered.get(it))
            }
        } else {
            val stored = listOf("steps", "distanceM", "stepsSource", "distanceSource")
            val storedValue = JSONObject()
            stored.forEach { storedValue.put(it, presented.get(it)) }
            val snapshot = JSONObject()
                .put("user", user)
                .put("date", date)
                .put("activity", storedValue)
                .toString()
            // The string is built with the same key order every time, so an unchanged pair skips
            // the preferences write.
            if (preferences.getString("movement_pair", null) != snapshot) {
                preferences.edit().putString("movement_pair", snapshot).apply()
            }
        }
        return presented
    }

    /**
     * Missing, NaN, infinite or negative values become null; steps are truncated, so 1234.9
     * becomes 1234, and a blank package name counts as no source.
     */
    private fun JSONObject.presentMovementSnapshot(): MovementSnapshot {
        val rawSteps = optDouble("steps", Double.NaN).takeIf { it.isFinite() && it >= 0.0 }?.toLong()
        val rawDistance = optDouble("distanceM", Double.NaN).takeIf { it.isFinite() && it >= 0.0 }
        val stepsSource = optJSONObject("stepsSource")?.optString("packageName")?.takeIf(String::isNotBlank)
        val distanceSource = optJSONObject("distanceSource")?.optString("packageName")?.takeIf(String::isNotBlank)
        return MovementSnapshot(rawSteps, rawDistance, stepsSource, distanceSource)
    }

    /**
     * Only the listed keys are copied. The stored date is the device's current local date, not the
     * data's "date", and the language code lets load reject snapshots after a language switch.
     */
    @Throws(JSONException::class)
    fun save(context: Context, user: Long, data: JSONObject, summary: DailySummaryResponse?) {
        val contextCache = JSONObject()
        listOf("date", "activity", "recovery", "exercises", "weightHistory", "manualEvents", "uiBaselines")
            .forEach { key -> if (data.has(key)) contextCache.put(key, data.get(key)) }
        val assessment = summary?.let {
            JSONObject()
                .put("overall", it.overallLoad)
                .put("physical", it.physicalLoad)
                .put("mental", it.mentalLoad)
                .put("recovery", it.recoveryScore ?: JSONObject.NULL)
                .put("summary", it.summary)
                .put("recommendation", it.recommendation)
                .put("flags", JSONArray(it.flags))
                .put("confidence", it.confidence)
        }
        context.getSharedPreferences("fitme360", Context.MODE_PRIVATE).edit()
            .putString("home_snapshot", JSONObject()
                .put("user", user)
                .put("date", LocalDate.now().toString())
                .put("savedAt", System.currentTimeMillis())
                .put("language", AppLanguage.currentCode(context))
                .put("context", contextCache)
                .put("assessment", assessment ?: JSONObject.NULL)
                .toString())
            .apply()
    }

    /**
     * The inner return exits load directly when nothing is stored. Any missing or mistyped field
     * makes runCatching yield null instead of throwing.
     */
    fun load(context: Context, user: Long): Snapshot? = runCatching {
        val root = JSONObject(context.getSharedPreferences("fitme360", Context.MODE_PRIVATE).getString("home_snapshot", null) ?: return null)
        if (root.optLong("user") != user || root.optString("date") != LocalDate.now().toString() ||
            root.optString("language") != AppLanguage.currentCode(context)) return null
        // A stored JSON null assessment yields a null summary, and absent flags become an empty
        // list.
        val assessment = root.optJSONObject("assessment")?.let {
            val flags = it.optJSONArray("flags") ?: JSONArray()
            DailySummaryResponse(
                overallLoad = it.getInt("overall"), physicalLoad = it.getInt("physical"), mentalLoad = it.getInt("mental"),
                recoveryScore = if (it.isNull("recovery")) null else it.getInt("recovery"),
                summary = it.getString("summary"), recommendation = it.getString("recommendation"),
                flags = List(flags.length(), flags::getString), confidence = it.getDouble("confidence"),
            )
        }
        Snapshot(root.getJSONObject("context"), assessment, root.getLong("savedAt"))
    }.getOrNull()
}
