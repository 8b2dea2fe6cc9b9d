/*
 * Keeps a JSON-lines diagnostics log for each user in the no-backup directory, and forwards
 * errors, completions and skips to RemoteDiagnostics. Both event and recent synchronize on this
 * object, so trimming, appending and reading do not interleave. recent follows the log with the
 * workout lifecycle journal's text.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.time.Instant
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.RemoteDiagnostics
import ru.selmevo.healthconnectinspector.WorkoutLifecycleJournal

object SyncDiagnostics {
    private const val MAX_BYTES = 256 * 1024
    /**
     * With no signed-in user the id falls back to 0, so those events share one file.
     */
    private fun file(context: Context) = File(context.noBackupFilesDir, "health-sync-diagnostics-${AuthSession.user?.id ?: 0L}.jsonl")
    @Synchronized fun event(context: Context, operation: String, details: String = "", error: Throwable? = null) {
        if (error != null || operation.endsWith(".complete") || operation.endsWith(".skip")) {
            RemoteDiagnostics.record(operation, error, path = if (operation == "server.failure") details.substringBefore(';') else "")
        }
        // File and JSON failures are swallowed here and do not reach the caller.
        runCatching {
            val json = JSONObject().put("at", Instant.now().toString()).put("operation", operation).put("details", details.take(1200))
            if (error != null) json.put("errorTypes", generateSequence(error) { it.cause }.take(6).joinToString(" <- ") { failure -> failure::class.java.simpleName }).put("stack", error.stackTrace.take(12).joinToString("\n") { it.toString() })
            val target = file(context)
            // Past 256 KiB, the file is rewritten as its last 80 lines, cut to 128 KiB of
            // characters.
            if (target.length() > MAX_BYTES) target.writeText(target.readLines().takeLast(80).joinToString("\n", postfix = "\n").takeLast(MAX_BYTES / 2))
            target.appendText(json.toString() + "\n")
        }
    }
    @Synchronized fun recent(context: Context): String = (runCatching { file(context).takeIf(File::exists)?.readLines()?.takeLast(80)?.joinToString("\n") }.getOrNull().orEmpty() + "\n\n" + WorkoutLifecycleJournal.recent(context)).trim()
    fun now() = SystemClock.elapsedRealtime()
}
