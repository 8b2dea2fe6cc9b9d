/*
 * Fetches the route of one Health Connect exercise session, asks the user for route consent when
 * Health Connect requires it, queues the route for upload and passes a segmented track to the
 * onReady callback. request reads the session record and checks it against the target; a route
 * that is already available goes straight to save. A route that needs consent is first stored as
 * the pending target in private preferences, and then the consent screen is launched. The launcher
 * callback restores that target and calls save when a route comes back. The busy flag and the
 * pending and requestedAt preferences are shared by both paths, and clearPending resets the
 * preferences.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import ru.selmevo.healthconnectinspector.sync.HealthConnectAccess
import ru.selmevo.healthconnectinspector.sync.HealthConnectRouteExport
import ru.selmevo.healthconnectinspector.sync.HealthSyncRepository

class WorkoutRouteConsent(
    private val activity: ComponentActivity,
    private val onReady: (Long, JSONObject) -> Unit,
) {
    private val prefs: SharedPreferences by lazy {
        activity.getSharedPreferences("exercise_route_consent", Context.MODE_PRIVATE)
    }
    private var busy = false
    /**
     * The launcher is registered while the object is built, because the activity result API needs
     * registration before the activity starts. The callback reads the target from preferences
     * rather than from captured state, so it still works after the activity is recreated.
     */
    private val launcher = activity.registerForActivityResult(
        ExerciseRouteRequestContract()
    ) { route ->
        val target = runCatching {
            prefs.getString("pending", null)?.let { WorkoutRouteTarget.restore(it) }
        }.getOrNull()
        // A pending target that cannot be read, or that belongs to a user other than the one
        // signed in now, is dropped.
        if (target == null || target.user != AuthSession.user?.id) {
            clearPending()
            return@registerForActivityResult
        }
        // A null route means the user refused route access.
        if (route == null) {
            clearPending()
            message("Доступ к маршруту не предоставлен. Доступная карта сохранена.")
            return@registerForActivityResult
        }
        activity.lifecycleScope.launch { save(target, route) }
    }

    fun request(target: WorkoutRouteTarget) {
        // The call does nothing while a read or save is running, or when the target belongs to a
        // user other than the one signed in.
        if (busy || target.user != AuthSession.user?.id) return
        val pending = prefs.getString("pending", null)
            ?.let { runCatching { WorkoutRouteTarget.restore(it) }.getOrNull() }
        // Removing a pending entry from another user also removes requestedAt, so that user's
        // throttle does not block this one.
        if (pending != null && pending.user != target.user) clearPending()
        // A consent request is not repeated within 15 minutes of the previous one.
        val requestedAt = prefs.getLong("requestedAt", 0L)
        // For example, with requestedAt at 1,000,000 and the clock at 1,840,000, 840,000 ms is
        // under 900,000, so the call returns.
        if (requestedAt > 0L && System.currentTimeMillis() - requestedAt < 15 * 60_000L) return
        busy = true
        activity.lifecycleScope.launch {
            try {
                val record = HealthConnectAccess.client(activity).readRecord(
                    ExerciseSessionRecord::class,
                    target.record
                ).record
                // Each check throws if the signed-in user changed during the read or the record
                // differs from the target in id, origin package or millisecond start and end. The
                // catch below handles that failure.
                check(AuthSession.user?.id == target.user)
                check(record.metadata.id == target.record)
                check(record.metadata.dataOrigin.packageName == target.packageName)
                check(record.startTime.toEpochMilli() == target.start.toEpochMilli())
                check(record.endTime.toEpochMilli() == target.end.toEpochMilli())
                when (val result = record.exerciseRouteResult) {
                    is ExerciseRouteResult.Data -> save(target, result.exerciseRoute)
                    is ExerciseRouteResult.ConsentRequired -> {
                        // commit writes synchronously and returns false on failure. The check
                        // prevents launching consent without a stored target for the callback to
                        // restore.
                        check(prefs.edit()
                            .putString("pending", target.json().toString())
                            .putLong("requestedAt", System.currentTimeMillis())
                            .commit())
                        launcher.launch(target.record)
                    }
                    else -> message("Источник не передал маршрут этой тренировки в Health Connect.")
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it is not reported as a failure.
                throw error
            } catch (error: Exception) {
                clearPending()
                message("Не удалось получить маршрут. Проверьте доступ к тренировкам в Health Connect.")
            } finally {
                busy = false
            }
        }
    }

    /**
     * Converts the route into points clipped to the target's time range. Two or more points are
     * queued, then given to onReady with a segment index on each, and then an upload is tried.
     * Each step checks the signed-in user.
     */
    private suspend fun save(target: WorkoutRouteTarget, route: ExerciseRoute) {
        busy = true
        try {
            check(AuthSession.user?.id == target.user)
            val repository = HealthSyncRepository(activity)
            // NonCancellable makes sure the enqueue and the clearing of the pending entry finish
            // even if the lifecycle scope is cancelled. Dispatchers.Default keeps the conversion
            // off the main thread.
            val points = withContext(NonCancellable + Dispatchers.Default) {
                val value = HealthConnectRouteExport.points(route, target.start, target.end)
                if (value != null && value.length() >= 2) {
                    repository.enqueueExerciseRoute(
                        target.user,
                        target.exercise,
                        target.record,
                        target.packageName,
                        target.start,
                        target.end,
                        value
                    )
                }
                clearPending()
                value
            }
            if (points == null || points.length() < 2) {
                clearPending()
                message("В Health Connect нет достаточного количества точек маршрута.")
                return
            }
            if (AuthSession.user?.id != target.user) return
            // A gap of more than 15 seconds between points starts a new segment.
            val track = JSONArray()
            var segment = 0
            var previous = 0L
            for (index in 0 until points.length()) {
                val raw = points.getJSONObject(index)
                val time = raw.getLong("time")
                // previous starts at 0, so the first point never starts a segment. For example,
                // times 1000, 10000 and 30000 get segments 0, 0 and 1, because 30000 minus 10000
                // is over 15000.
                if (previous > 0L && time - previous > 15_000L) segment += 1
                previous = time
                // Each point is copied through toString, so adding segment does not change the
                // objects in points.
                track.put(JSONObject(raw.toString()).put("segment", segment))
            }
            onReady(target.exercise, JSONObject()
                .put("source", "health_connect")
                .put("points", track)
                .put("exerciseId", target.exercise)
                .put("packageName", target.packageName)
                .put("provider", "health_connect"))
            // The upload runs after onReady. If it fails, the route stays queued and only the
            // message changes.
            try {
                repository.uploadQueued()
                if (AuthSession.user?.id == target.user) {
                    message("Маршрут сохранён")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (AuthSession.user?.id == target.user) {
                    message("Маршрут сохранён на телефоне и будет отправлен автоматически.")
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            clearPending()
            if (AuthSession.user?.id == target.user) {
                message("Не удалось сохранить маршрут. Нажмите «Маршрут» для повторной попытки.")
            }
        } finally {
            // busy is reset here for both the consent path and the direct path.
            busy = false
        }
    }

    private fun clearPending() {
        prefs.edit().remove("pending").remove("requestedAt").commit()
    }

    /**
     * The text is passed through UiLocalizer before it is shown as a long toast.
     */
    private fun message(text: String) =
        Toast.makeText(activity, UiLocalizer.text(activity, text), Toast.LENGTH_LONG).show()
}
