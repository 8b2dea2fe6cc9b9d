/*
 * Stores sync status per user and category as small JSON records in SharedPreferences and derives
 * a display state from them. save merges each check result into the stored record, phase stamps
 * the user's current phase with its time, and state combines these into error, loading, empty,
 * stale or ready.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object DataSyncStatus {
    val categories = listOf("steps", "distance", "sleep", "pulse", "workouts")
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("data_sync_status", Context.MODE_PRIVATE)
    fun key(user: Long, category: String) = "$user:$category"

    fun state(present: Boolean, checked: Long, phase: String?, phaseAt: Long, now: Long): String {
        if (phase == "error") return "error"
        // A loading phase older than 15 minutes, or stamped in the future, counts as error.
        if (phase == "loading") return if (now - phaseAt in 0 until 15 * 60_000L) "loading" else "error"
        if (!present) return "empty"
        // Data checked 23 hours ago is ready; 25 hours ago, or a zero or future time, is stale.
        return if (checked <= 0 || checked > now || now - checked > 24 * 3_600_000L) "stale" else "ready"
    }

    fun save(context: Context, user: Long, category: String, present: Boolean, checked: Long, incremental: Boolean = false) {
        // A missing or unreadable record becomes an empty object, so the earlier presence reads as
        // false.
        val previous = runCatching { JSONObject(prefs(context).getString(key(user, category), "{}")!!) }.getOrElse { JSONObject() }
        val retainedPresence = retainedPresence(present, previous.optBoolean("present"), incremental)
        // The received time carries forward on a retained incremental save, falling back to the
        // old checked time.
        val receivedAt = if (present) checked
            else if (retainedPresence) previous.optLong("received", previous.optLong("checked")) else 0L
        prefs(context).edit()
            .putString(key(user, category), JSONObject().put("present", retainedPresence).put("checked", checked).put("received", receivedAt).toString())
            .apply()
    }

    fun phase(context: Context, user: Long, phase: String) {
        prefs(context).edit().putString("$user:phase", phase).putLong("$user:phaseAt", System.currentTimeMillis()).apply()
    }

    fun retainedPresence(present: Boolean, previous: Boolean, incremental: Boolean) =
        present || incremental && previous
}
