package ru.selmevo.healthconnectinspector

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.selmevo.healthconnectinspector.sync.StrengthProgramApiClient

/** The home card of a programme run without a schedule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SequentialProgramCardTest {
    private val session = StandInSession("lifter@example.com")

    @After
    fun tearDown() = session.close()

    @Test
    fun cardShowsTheProgressOfAnActiveRun() {
        val activity = session.start()
        val client = StrengthProgramApiClient()
        val row = runBlocking {
            client.startSequential(client.catalog().first().id, 1)
            client.active().getJSONObject(0)
        }
        val card = SequentialProgramCardView(activity, activity.scope, row) {}
        assertTrue(texts(card).toString(), "0 из 18 занятий · без расписания" in texts(card))
    }
}
