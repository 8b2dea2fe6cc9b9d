/*
 * Captures uncaught exceptions as JSON crash reports in a bounded queue on disk, and posts queued
 * reports to the backend. install replaces the process-wide default handler, which records the
 * crash, writes a report through save and then hands off to the earlier handler or ends the
 * process. install also starts uploadPendingAsync at once, so reports written by earlier runs are
 * sent on the next launch. The crash_queue directory under filesDir is the only state shared by
 * the crash path and the upload thread, and a report file is removed only after a 2xx response.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.os.Build
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.system.exitProcess
import kotlin.text.Charsets
import org.json.JSONObject

object CrashReporter {
    private const val REPORT_FILE = "pending_crash_report.json"

    fun install(context: Context) {
        val app = context.applicationContext
        // The prior handler is captured before being replaced, so whatever handler was installed
        // earlier still runs after the report is saved.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            RemoteDiagnostics.record("app.crash", throwable, "fatal")
            WorkoutLifecycleJournal.event(app, WorkoutLifecycleJournal.Event.CRASH, GuidedWorkoutService.session)
            // Saving is wrapped in runCatching so a failure while writing the report cannot
            // prevent the hand-off or the process exit below.
            runCatching { save(app, thread, throwable) }
            if (previous != null) previous.uncaughtException(thread, throwable)
            else {
                // With no earlier handler the process kills itself, and exitProcess with status 10
                // follows in case killProcess returns.
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
        uploadPendingAsync(app)
    }

    private fun save(context: Context, thread: Thread, throwable: Throwable) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = packageInfo.longVersionCode
        val prefs = context.getSharedPreferences("fitme360_crash_reporter", Context.MODE_PRIVATE)
        // The id is created once and stored with commit, a synchronous write, because the process
        // is about to die and an asynchronous apply might not finish.
        val installationId = prefs.getString("installation_id", null)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("installation_id", it).commit()
            }
        val stack = SafeCrashStack.render(throwable)
        // The exception message is sent empty, so only the class name (capped at 300 characters)
        // and the stack from SafeCrashStack describe the error.
        val payload = JSONObject()
            .put("occurredAt", System.currentTimeMillis())
            .put("installationId", installationId)
            .put("versionName", packageInfo.versionName.orEmpty())
            .put("versionCode", versionCode)
            .put("manufacturer", Build.MANUFACTURER.orEmpty())
            .put("model", Build.MODEL.orEmpty())
            .put("device", Build.DEVICE.orEmpty())
            .put("androidSdk", Build.VERSION.SDK_INT)
            .put("androidRelease", Build.VERSION.RELEASE.orEmpty())
            .put("thread", if (thread == Looper.getMainLooper().thread) "main" else "background")
            .put("exceptionClass", throwable::class.java.name.take(300))
            .put("message", "")
            .put("stackTrace", stack)

        val queueDir = File(context.filesDir, "crash_queue").also { it.mkdirs() }
        // Sorting oldest first and dropping the last 19 leaves only older files to delete: with 25
        // queued, the 6 oldest go and the new report makes 20.
        queueDir.listFiles()
            ?.filter { it.extension == "json" }
            ?.sortedBy { it.lastModified() }
            ?.dropLast(19)
            ?.forEach { it.delete() }
        val queued = File(queueDir, "${UUID.randomUUID()}.json")
        // Writing to a .tmp sibling and renaming means the uploader, which reads only .json files,
        // does not pick up a half-written report; if the rename fails, the report is written
        // directly.
        val tmp = File(queueDir, "${queued.name}.tmp")
        tmp.writeText(payload.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(queued)) {
            queued.writeText(payload.toString(), Charsets.UTF_8)
            tmp.delete()
        }
    }

    private fun uploadPendingAsync(context: Context) {
        Thread({
            // Any leftover single-file report is deleted unsent; only files in the queue directory
            // are uploaded.
            File(context.filesDir, REPORT_FILE).delete()
            File(context.filesDir, "crash_queue").listFiles()
                ?.filter { it.extension == "json" }
                ?.forEach { report ->
                    runCatching {
                        val payload = report.readText(Charsets.UTF_8)
                        val connection = (URL("${AppConfig.API_BASE_URL}/api/v1/crash-reports")
                            .openConnection() as HttpURLConnection)
                        try {
                            connection.requestMethod = "POST"
                            connection.connectTimeout = 10_000
                            connection.readTimeout = 10_000
                            connection.doOutput = true
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                            connection.setRequestProperty("Accept", "application/json")
                            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                            // Any status outside 200..299 keeps the file for a later launch.
                            if (connection.responseCode in 200..299) report.delete()
                        } finally {
                            connection.disconnect()
                        }
                    }
                }
        }, "fitme-crash-upload").apply {
            // As a daemon, this thread does not keep the process alive while uploads are pending.
            isDaemon = true
            start()
        }
    }
}
