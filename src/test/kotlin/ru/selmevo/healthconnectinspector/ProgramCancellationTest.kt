package ru.selmevo.healthconnectinspector

import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import ru.selmevo.healthconnectinspector.sync.StrengthProgramApiClient

/** Cancelling a programme run without a schedule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProgramCancellationTest {
    private val session = StandInSession("lifter@example.com")

    @After
    fun tearDown() = session.close()

    @Test
    fun cancellingEndsTheAssignment() {
        val activity = session.start()
        val client = StrengthProgramApiClient()
        val workout = runBlocking { client.next(client.startSequential(client.catalog().first().id, 1)) }
        var changed = false
        ProgramCancellationDialog.show(activity, activity.scope, workout) { changed = true }
        fun all(v: android.view.View): List<android.view.View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        all(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).first { (it as? TextView)?.text == "Отменить" }.performClick()
        waitFor { changed }
        assertEquals(0, runBlocking { client.active() }.length())
    }
}
