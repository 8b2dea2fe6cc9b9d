/*
 * Records workout lifecycle events as JSON lines in a per-user journal under no-backup storage,
 * and forwards selected failures to RemoteDiagnostics. event builds a payload, adds session state
 * when a session is given, and appends it through WorkoutJournalFile. event and recent are
 * synchronized on this object, so appends and reads from this process don't interleave. install
 * logs APP_START and, on Android R and newer, replays recent process exit reasons as PROCESS_EXIT
 * events. Shared preferences remember which exits were already logged.
 */
package ru.selmevo.healthconnectinspector

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object WorkoutLifecycleJournal {
    enum class Event {
        APP_START, PROCESS_EXIT, SESSION_LOADED, SESSION_REPLACED, START_REQUEST,
        START_FAILED, SERVICE_START, SERVICE_STOP, TASK_REMOVED, PAUSE, RESUME, NEXT,
        FINISH_REQUEST, FINISHED, DISCARD, HEARTBEAT, CRASH, SAVE_QUEUED, SAVE_ACK, SAVE_FAILED,
        GPS_UNAVAILABLE, GPS_DISABLED, GPS_ENABLED, SESSION_INVALID
    }

    enum class Source { SCREEN, NOTIFICATION, INTERNAL, CALLBACK, FREE_FINISH, SCREEN_STOP, FREE_24H_LIMIT, PLAN_COMPLETE, NEXT_ACTION }

    /**
     * A random id made once per process load and stamped on every payload, so lines from different
     * process lifetimes can be told apart.
     */
    private val process = UUID.randomUUID().toString()
    private fun store(context: Context, userId: Long): WorkoutJournalFile =
        WorkoutJournalFile(File(context.noBackupFilesDir, "workout-lifecycle-$userId.jsonl"))
    /**
     * The user defaults to the session's user, then the signed-in user, then 0, and picks which
     * journal file is written.
     */
    @Synchronized fun event(
        c: Context,
        event: Event,
        session: GuidedWorkoutSession? = null,
        source: Source = Source.INTERNAL,
        code: Int = 0,
        user: Long = session?.user ?: AuthSession.user?.id ?: 0,
        workout: Long? = null,
        evidenceAtMs: Long? = null,
        relatedPid: Int? = null
    ) {
        // An event is forwarded only when it belongs to the signed-in user and is one of these
        // five kinds. PROCESS_EXIT takes its severity from the exit reason, GPS_UNAVAILABLE is a
        // warning and the rest are errors.
        AuthSession.user?.takeIf { user == it.id && event in setOf(
            Event.PROCESS_EXIT, Event.START_FAILED, Event.SAVE_FAILED, Event.GPS_UNAVAILABLE, Event.SESSION_INVALID) }?.let {
            val severity = if (event == Event.PROCESS_EXIT) when (code) {
                ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "error"
                ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "warning"; else -> "info" }
            else if (event == Event.GPS_UNAVAILABLE) "warning" else "error"
            RemoteDiagnostics.record("workout.${event.name.lowercase()}", severity = severity, technicalCode = code)
        }
        // Failures while building or appending the payload are logged and swallowed, so the
        // caller's workout flow continues.
        runCatching {
        val payload = JSONObject().put("at", Instant.now().toString())
            .put("monotonicMs", SystemClock.elapsedRealtime()).put("event", event.name).put("source", source.name)
            .put("process", process).put("pid", Process.myPid()).put("version", "0.4.88").put("code", code).apply {
                workout?.let { put("workoutId", it) }; evidenceAtMs?.let { put("evidenceAtMs", it) }
                relatedPid?.let { put("relatedPid", it) }
            }
        // Session fields are written after the explicit arguments, so the session's workout id
        // replaces any workout argument.
        session?.let { payload.put("workoutId", it.workout.id).put("free", it.workout.freeRecordingId != null)
            .put("position", it.clock.position).put("timedMs", it.clock.timedMillis())
            .put("paused", it.clock.paused).put("finished", it.clock.finished)
            .put("discarded", it.clock.discarded).put("finishReason", it.finishReason) }
            store(c, user).append(payload.toString())
        }.onFailure { Log.w("WorkoutJournal", "Diagnostic event could not be persisted") }
    }
    @Synchronized fun recent(c: Context): String = runCatching {
        // Reads the signed-in user's journal, or user 0's; any read error yields an empty string.
        store(c, AuthSession.user?.id ?: 0).recent()
    }.getOrDefault("")
    fun install(c: Context) {
        event(c, Event.APP_START)
        // getHistoricalProcessExitReasons needs API 30, so older devices record only APP_START.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val manager = c.getSystemService(ActivityManager::class.java)
            // Asks for at most the four most recent exits of this package's main process.
            manager.getHistoricalProcessExitReasons(c.packageName, 0, 4)
                .filter { it.processName == c.packageName }
                .forEach { info ->
                    val prefs = c.getSharedPreferences("workout-journal-exits", Context.MODE_PRIVATE)
                    val owner = AuthSession.user
                    // The key joins owner, exit timestamp and pid, so each exit is journaled once
                    // per signed-in user.
                    val ownerKey = "${owner?.id ?: 0}:${info.timestamp}:${info.pid}"
                    if (prefs.getBoolean(ownerKey, false)) return@forEach
                    event(c, Event.PROCESS_EXIT, source = Source.CALLBACK,
                        code = info.reason, evidenceAtMs = info.timestamp, relatedPid = info.pid)
                    // More than 32 remembered keys clears the whole set before the new key is
                    // added, which keeps the preferences small.
                    if (prefs.all.size > 32) prefs.edit().clear().commit()
                    prefs.edit().putBoolean(ownerKey, true).commit()
                }
        }
    }
}
