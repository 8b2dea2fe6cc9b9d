package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Spinner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StravaArchiveImportTest {
    private val session = StandInSession("runner@example.com")

    @After
    fun tearDown() = session.close()

    /** A Strava export as the phone's file picker hands it over. */
    private fun export(vararg files: Pair<String, String>): Uri {
        // Each call rewrites the same file, and a file Uri stands for what a picker returns.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "export_42.zip")
        ZipOutputStream(file.outputStream()).use { zip ->
            files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
        return Uri.fromFile(file)
    }

    private fun import(archive: Uri): MainActivity {
        val activity = session.start()
        activity.findViewById<View>(R.id.tabSyncButton).performClick()
        activity.findViewById<View>(R.id.importStravaButton).performClick()
        // Robolectric records the started activity instead of showing a picker.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // RESULT_OK with the archive's Uri as data, as a picker answers when a file is chosen.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(archive))
        // The button stays busy until the detail files are sent too.
        waitFor { activity.findViewById<View>(R.id.importStravaButton).isEnabled }
        return activity
    }

    @Test
    fun theArchivesActivitiesAndRoutesReachTheServerAndTheStatistics() {
        // Row 101 names activities/101.gpx, which is in the archive; row 102's Filename is empty,
        // so two workouts are added and one is matched to a route.
        val activity = import(export(
            "activities.csv" to """
                Activity ID,Activity Date,Activity Name,Activity Type,Elapsed Time,Distance,Filename
                101,"Mar 5, 2025, 7:00:00 AM",Morning Run,Run,1800,5.00,activities/101.gpx
                102,"Mar 20, 2025, 7:00:00 AM",Long Run,Run,5400,15.00,
            """.trimIndent(),
            "activities/101.gpx" to """<gpx><trk><trkseg><trkpt lat="55.0" lon="37.0"><time>2025-03-05T07:00:00Z</time></trkpt>
                <trkpt lat="55.01" lon="37.0"><time>2025-03-05T07:05:00Z</time></trkpt></trkseg></trk></gpx>""",
        ))

        val workouts = session.backend.store.data(session.user.id).exercises
        assertEquals(listOf("Morning Run", "Long Run"), workouts.map { it.getString("title") })
        // Only the first run has a route, because only it has a GPX file.
        assertTrue(workouts.first().getBoolean("has_route"))
        assertTrue("Добавлено тренировок: 2" in activity.resultView.text)
        assertTrue("Сопоставлено с тренировками: 1" in activity.resultView.text)
        // The import refreshes the statistics' sports.
        val sports = activity.findViewById<Spinner>(R.id.statisticsSportSpinner)
        // Two options: "all" plus running.
        waitFor { sports.count == 2 }
        assertEquals("running", (sports.getItemAtPosition(1) as Pair<*, *>).first)
    }

    @Test
    fun anArchiveWithoutActivitiesCsvShowsTheError() {
        // Without activities.csv the import fails as a whole: error status, generic message,
        // nothing stored.
        val activity = import(export("profile.csv" to "Athlete ID\n1"))
        assertEquals("Импорт Strava не выполнен", activity.statusView.text.toString())
        assertEquals("Что-то пошло не так. Попробуйте ещё раз", activity.resultView.text.toString())
        assertEquals(0, session.backend.store.data(session.user.id).exercises.size)
    }
}
