/*
 * Keeps one active free workout per user as a JSON row in private shared preferences and turns it
 * into a guided session. create validates the sport, hands any completed previous row to
 * GuidedWorkoutAutosave, then stores a fresh row. restore prefers a running service session and
 * otherwise rebuilds one from the row.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

/** Stores the active free workout per user and turns it into a guided workout session. */
object FreeTempoWorkoutStore {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("guided_workout_v2", Context.MODE_PRIVATE)

    fun create(c: Context, user: Long, type: String): PlannedWorkout {
        require(user > 0 && FreeTempoSports.find(type) != null)
        completed(c, user)?.let { GuidedWorkoutAutosave.enqueue(c, it) }
        val p = prefs(c)
        // Ids are the current time multiplied by 1000, but always above the last issued id. If the
        // stored counter is 5000 and the time gives 4000, the id is 5001, so a clock step back or
        // two calls in one millisecond still give increasing ids.
        val id = maxOf(System.currentTimeMillis() * 1000, p.getLong("free-next-id", 0) + 1)
        val title = UiLocalizer.ui("Свободная тренировка · ${requireNotNull(FreeTempoSports.find(type)).ru}")
        val row = JSONObject()
            .put("id", id).put("recording", UUID.randomUUID().toString())
            .put("type", type).put("date", LocalDate.now().toString()).put("title", title)
        // commit writes synchronously and check throws if it fails, so a workout is never returned
        // unless its row was stored.
        check(p.edit().putLong("free-next-id", id).putString("free-active:$user", row.toString()).commit())
        return workout(c, row)
    }

    private fun workout(c: Context, row: JSONObject): PlannedWorkout {
        val sport = requireNotNull(FreeTempoSports.find(row.getString("type")))
        val title = row.getString("title")
        return PlannedWorkout(
            row.getLong("id"), row.getString("date"), null, sport.type,
            title, null, "", "", title, "", null,
            freeRecordingId = row.getString("recording"),
        )
    }

    fun restore(c: Context, user: Long): GuidedWorkoutSession? {
        // A running session takes precedence; a finished or discarded one falls back to the stored row.
        GuidedWorkoutService.session?.takeIf { !it.clock.discarded && !it.clock.finished }?.let {
            // A live session that belongs to another user or is not a free workout yields null
            // here, without reading the stored row.
            return it.takeIf { s -> s.user == user && s.workout.freeRecordingId != null }
        }
        // The return inside the lambda exits restore itself, so a missing row and unparsable JSON
        // both give null.
        val row = runCatching { JSONObject(prefs(c).getString("free-active:$user", null) ?: return null) }.getOrNull() ?: return null
        val workout = runCatching { workout(c, row) }.getOrNull() ?: return null
        val session = GuidedWorkoutService.obtain(c, workout, user)
        return session.takeUnless { it.clock.finished || it.clock.discarded }
    }

    fun clear(c: Context, user: Long) = prefs(c).edit().remove("free-active:$user").apply()

    internal fun completed(c: Context, user: Long): GuidedWorkoutSession? {
        val row = runCatching { JSONObject(prefs(c).getString("free-active:$user", null) ?: return null) }.getOrNull() ?: return null
        val workout = runCatching { workout(c, row) }.getOrNull() ?: return null
        val session = GuidedWorkoutSession(c, workout, user)
        // A session counts as completed only when it is finished, not discarded, has a non-blank
        // end time and has at least one second of work time.
        return session.takeIf { it.clock.finished && !it.clock.discarded && it.endedAt.isNotBlank() && it.clock.workMillis() >= 1000 }
    }
}
