/*
 * Robolectric tests of MainActivity's admin tab, signed in through a StandInSession whose backend
 * store init seeds with a second user. That user gets three AI requests, and the session user gets
 * one. openAdminTab switches to the tab and waits until the users row has loaded. The tests then
 * read text from the statistics table and from the latest AlertDialog, flattening view trees
 * through views. They cover the summary numbers and refresh, the journal with its filter form and
 * per-user rows, and the error log fed by RemoteDiagnostics.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdminTabTest {
    // The stand-in's admin list holds this address.
    private val session = StandInSession("admin@selftrainee.app")
    /**
     * This account is created directly in the backend store, so the user count starts at 2
     * together with the session user.
     */
    private val other = session.backend.store.googleUser("user@example.com", "Анна", session.backend.config)

    init {
        // The other user gets two workout_analysis requests and one food_text request. The
        // food_text filter later expects one card, and that user's row expects three.
        listOf("workout_analysis", "workout_analysis", "food_text").forEach {
            session.backend.store.aiRequest(other.id, it, "user", "вопрос", "ответ", Instant.now())
        }
        // One request by the session user brings the journal total to 4.
        session.backend.store.aiRequest(session.user.id, "daily_summary", "user", "вопрос", "ответ", Instant.now())
    }

    @After
    fun tearDown() = session.close()

    private fun openAdminTab(): MainActivity {
        val activity = session.start()
        activity.findViewById<View>(R.id.tabAdminButton).performClick()
        // The test waits for the users label rather than for the table itself, since the
        // statistics arrive asynchronously.
        waitFor { "Пользователи" in texts(activity.findViewById(R.id.adminStatisticsTable)) }
        return activity
    }

    private fun table(activity: MainActivity): LinearLayout = activity.findViewById(R.id.adminStatisticsTable)

    private fun dialogTexts(dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()) = texts(dialog.window!!.decorView)

    // One line of each journal card names the model.
    private fun journalCards(dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()) = dialogTexts(dialog).count { "\nstand-in\n" in it }

    /**
     * Returns the view followed by all its descendants in pre-order; a view that is not a
     * ViewGroup yields only itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun overviewShowsTheNumbersRefreshReloadsAndALongPressShowsDetails() {
        val activity = openAdminTab()
        // Each label is followed by its value in text order, so the entry after a label is its
        // number.
        val shown = texts(table(activity))
        // Users, then this month's AI requests.
        assertEquals("2", shown[shown.indexOf("Пользователи") + 1])
        // 4 is the other user's three requests plus the session user's one, all stamped now and so
        // inside this month.
        assertEquals("4", shown[shown.indexOf("Запросы") + 1])
        // A user added straight to the store shows only after the refresh button reloads the
        // table.
        session.backend.store.googleUser("third@example.com", "", session.backend.config)
        activity.findViewById<View>(R.id.adminStatisticsRefreshButton).performClick()
        waitFor { "third@example.com" in texts(table(activity)) }
        assertEquals("3", texts(table(activity)).let { it[it.indexOf("Пользователи") + 1] })
        // The card is the table child whose text includes that user's address; its last child is
        // the details block, hidden until a long press.
        val card = (0 until table(activity).childCount).map { table(activity).getChildAt(it) }.first { "user@example.com" in texts(it) } as LinearLayout
        val details = card.getChildAt(card.childCount - 1)
        assertEquals(View.GONE, details.visibility)
        card.performLongClick()
        assertEquals(View.VISIBLE, details.visibility)
    }

    @Test
    fun journalListsRequestsAFilterNarrowsThemAndABadDateStaysInTheForm() {
        val activity = openAdminTab()
        views(table(activity)).filterIsInstance<Button>().first { it.text == "Журнал всех AI-запросов" }.performClick()
        // All four seeded requests are listed, counted by their model line.
        waitFor { journalCards() == 4 }
        val journal = ShadowAlertDialog.getLatestAlertDialog()
        views(journal.window!!.decorView).filterIsInstance<Button>().first { it.text == "Фильтры" }.performClick()
        val filters = ShadowAlertDialog.getLatestAlertDialog()
        // fields[0] is taken as the date field and fields[3] as the request-type field, as the
        // steps below rely on.
        val fields = views(filters.window!!.decorView).filterIsInstance<EditText>()
        // 31 February is not a real date, so the positive button sets an error on the field and
        // leaves the dialog open instead of applying the filter.
        fields[0].setText("31.02.2025")
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Дата в формате дд.мм.гггг", fields[0].error)
        assertTrue(filters.isShowing)
        fields[0].setText("")
        // With the date cleared, filtering by food_text leaves the other user's single request.
        fields[3].setText("food_text")
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { journalCards(journal) == 1 }
        journal.dismiss()
        // A user's row opens that user's requests only.
        val row = (0 until table(activity).childCount).map { table(activity).getChildAt(it) }.first { "user@example.com" in texts(it) } as LinearLayout
        // The row's first child opens the journal for that user only: three cards, without the
        // session user's request.
        row.getChildAt(0).performClick()
        waitFor { journalCards() == 3 }
    }

    @Test
    fun errorLogListsTheAppsUploadedEvents() {
        val app = RuntimeEnvironment.getApplication()
        // The event is recorded and uploaded before the tab opens, so the backend already holds it
        // when the log loads.
        RemoteDiagnostics.install(app)
        RemoteDiagnostics.record("statistics.load", IllegalStateException("Ошибка статистики"))
        runBlocking { RemoteDiagnostics.upload(app) }
        val activity = openAdminTab()
        views(table(activity)).filterIsInstance<Button>().first { it.text == "Журнал ошибок" }.performClick()
        // The counter line appears once the log has loaded; the event then shows its origin, level
        // and operation on one line.
        waitFor { dialogTexts().any { it.startsWith("Показано событий") } }
        assertTrue(dialogTexts().any { "android · error · statistics.load" in it })
    }
}
