/*
 * Drives CrashReporter through one uncaught crash and the next start. The installed handler writes
 * a JSON report into crash_queue under filesDir. The report keeps the exception class, thread and
 * stack trace but neither message, and the same throwable is handed to the handler that was set
 * before. A second install, with the API base URL pointing at a freshly started StandInBackend,
 * sends the queued file and removes it. finally restores the handler the test found.
 */
package ru.selmevo.healthconnectinspector

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.selmevo.standin.StandInBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CrashReporterTest {
    @Test
    fun anUncaughtCrashIsQueuedWithoutItsMessagePassedOnAndSentAtTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        // A previous handler stands in for the platform's, which would end the process.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> passedOn = error }
        try {
            CrashReporter.install(app)
            val crash = IllegalStateException("anna@example.com", RuntimeException("token 123"))
            // The handler is called directly on the test thread, whose name the report must
            // record.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            val queued = File(app.filesDir, "crash_queue").listFiles()!!.single { it.extension == "json" }.readText()
            val report = JSONObject(queued)
            assertEquals("java.lang.IllegalStateException", report.getString("exceptionClass"))
            assertEquals("main", report.getString("thread"))
            // Neither the top exception's message nor its cause's message may appear anywhere in
            // the file.
            assertFalse(queued.contains("anna@example.com") || queued.contains("token 123"))
            // The cause chain stays in the stack trace even though its message is dropped.
            assertEquals(true, report.getString("stackTrace").contains("Caused by: java.lang.RuntimeException"))
            assertSame(crash, passedOn)

            // The next start sends the queued report, and the stand-in backend keeps it.
            val backend = StandInBackend.start()
            System.setProperty("fitme.api.base.url", backend.baseUrl)
            CrashReporter.install(app)
            // Sending happens in the background, so the test waits until no json file remains in
            // the queue.
            waitFor { File(app.filesDir, "crash_queue").listFiles()!!.none { it.extension == "json" } }
            assertEquals(report.getString("installationId"), backend.store.crashReports.single().getString("installationId"))
            backend.stop()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
