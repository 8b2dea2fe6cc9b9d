/*
 * Drives the training tab of MainActivity end to end under Robolectric, against the backend
 * StandInSession runs, signed in with a complete profile. Each test seeds workouts or planned days
 * straight into the backend's per-user store, then starts the app and waits until the tab reports
 * it has started. It then acts on views and waits for calendar cells, cards, dialogs or the store
 * itself to change. Helpers find views by walking the whole view tree depth first, so tests rely
 * on what is shown rather than on ids inside cards and dialogs.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient

/** The training tab from the start, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrainingTabTest {
    /**
     * One signed-in session per test instance; tearDown closes it, so no backend data carries into
     * the next test.
     */
    private val session = StandInSession("runner@example.com").signInWithCompleteProfile()
    private val backend get() = session.backend
    private val user get() = session.user
    /**
     * A getter, evaluated again on every read, so it always follows the backend's store for this
     * user.
     */
    private val data get() = backend.store.data(user.id)
    /**
     * Taken once per test; every seeded and checked date derives from it.
     */
    private val today = LocalDate.now()

    @After
    fun tearDown() = session.close()

    @Test
    fun calendarShowsTheMonthsWorkoutsPlansAndWeatherAndMovesBetweenMonths() {
        // Weather is set to a city so the day's description can carry a temperature, which the
        // assert checks by its degree sign.
        user.profile.put("weatherMode", "city").put("weatherCity", "Москва")
        workout(today, "Утренний бег")
        planned(today, "Интервалы")
        planned(today.plusMonths(1).withDayOfMonth(1), "Длительный бег")
        val activity = start()
        // The cell changes as data loads, so the test waits for the planned count before reading
        // the whole description.
        waitFor { cell(activity, today)?.contentDescription?.contains("По плану: 1") == true }
        val description = cell(activity, today)!!.contentDescription.toString()
        assertTrue(description, "Выполнено: 1" in description && "°" in description)
        // Weeks start on Monday: blank cells stand before the 1st, and the last week runs to Sunday.
        val grid = activity.historyCalendarGrid
        val cells = (0 until grid.childCount).map(grid::getChildAt)
        // The first seven children are taken as the weekday row. The blank cells before the first
        // day cell number the weekday value of the 1st minus one: none when the 1st is a Monday,
        // six when it is a Sunday.
        assertEquals(today.withDayOfMonth(1).dayOfWeek.value - 1, cells.drop(7).takeWhile { it !is CalendarDayCell }.size)
        // The last cell's day-of-week value is 7, a Sunday, so the grid ends on a full week.
        assertEquals(7, (cells.last() as CalendarDayCell).date.dayOfWeek.value)

        // One month forward must load the plan seeded on the 1st of next month.
        activity.findViewById<View>(R.id.historyNextMonthButton).performClick()
        val next = today.plusMonths(1).withDayOfMonth(1)
        waitFor { cell(activity, next)?.contentDescription?.contains("По плану: 1") == true }
    }

    @Test
    fun tappingADayShowsItsHistoryAndPlans() {
        // The 1st of the current month, so the day always falls in the current month.
        val day = today.withDayOfMonth(1)
        workout(day, "Вечерний бег")
        planned(day, "Силовая: всё тело")
        val activity = start()
        waitFor { cell(activity, day) != null }
        // Tapping a cell loads that day into both the planned list and the history table, each
        // waited for separately.
        cell(activity, day)!!.performClick()
        waitFor { "Силовая: всё тело" in texts(activity.findViewById(R.id.plannedWorkoutsContainer)) }
        waitFor { "Вечерний бег" in texts(activity.historyTableContainer) }
    }

    @Test
    fun aPlannedCardOpensItsDetailsWithTheStart() {
        planned(today, "Интервалы")
        val activity = start()
        val cards = activity.findViewById<ViewGroup>(R.id.plannedWorkoutsContainer)
        waitFor { "Интервалы" in texts(cards) }
        // The header of the only card, whatever its text, opens the card's detail page as a
        // dialog.
        find<CompactWorkoutHeader>(cards) { true }.performClick()
        val page = ShadowDialog.getLatestDialog().window!!.decorView
        // The page must hold a button labelled exactly "Начать тренировку" once trimmed, and the
        // task section.
        assertTrue(texts(page).toString(), texts(page).any { it.trim() == "Начать тренировку" } && "Задание" in texts(page))
    }

    @Test
    fun tickingAPlannedExerciseReachesTheBackendAndItsLinkOpensTheTechnique() {
        // The catalogue the structured steps name, as FitMeApplication loads it at start.
        ProductionExerciseCatalog.initialize(RuntimeEnvironment.getApplication())
        val squats = "Приседания — 3 × 10–12, отдых 90 с"
        val id = planned(today, "Силовая: всё тело", squats)
        // Adds one structured step to the row just seeded: 3 sets of 10–12 with 90 s rest, its id
        // resolved against the catalogue loaded above.
        data.planned.last().put("exercises", JSONArray().put(JSONObject().put("id", "squat").put("sets", 3).put("repsMin", 10)
            .put("repsMax", 12).put("restSeconds", 90).put("instruction", squats)))
        val activity = start()
        val cards = activity.findViewById<ViewGroup>(R.id.plannedWorkoutsContainer)
        waitFor { "Силовая: всё тело" in texts(cards) }
        find<CompactWorkoutHeader>(cards) { true }.performClick()
        val page = ShadowDialog.getLatestDialog().window!!.decorView
        // Ticks the only step and saves; the store records it under progress, keyed by the planned
        // id, as step "0" done.
        find<CheckBox>(page) { true }.performClick()
        find<Button>(page) { it.text.toString() == "Сохранить" }.performClick()
        waitFor { data.progress[id]?.optJSONObject("steps")?.optJSONObject("0")?.optBoolean("done") == true }

        // The instruction line carries exactly one clickable span; clicking it opens another
        // dialog with the technique heading.
        val instruction = find<TextView>(page) { (it.text as? Spanned)?.getSpans(0, it.text.length, ClickableSpan::class.java)?.isNotEmpty() == true }
        (instruction.text as Spanned).getSpans(0, instruction.text.length, ClickableSpan::class.java).single().onClick(instruction)
        waitFor { "Как выполнять" in texts(ShadowDialog.getLatestDialog().window!!.decorView) }
    }

    @Test
    fun generatingAPlanStoresItAndTheCalendarShowsItsDays() {
        val activity = start()
        activity.findViewById<EditText>(R.id.trainingPlanGoalInput).setText("Бег 3 раза в неделю, 2 недели")
        activity.findViewById<View>(R.id.generateTrainingPlanButton).performClick()
        // The stand-in stores the plan, then its days, then the summary.
        waitFor { data.plans.singleOrNull()?.has("plan_summary") == true }
        // The earliest planned date; a plan can start after the shown month, in which case the
        // test moves one month forward.
        val first = LocalDate.parse(data.planned.minOf { it.getString("planned_date") })
        // If historyCalendarMonth holds 1 March, this bound is 31 March, the last day of the shown
        // month.
        if (first.isAfter(activity.historyCalendarMonth.plusMonths(1).minusDays(1))) {
            // Clicks only once the next-month button is enabled.
            waitFor { activity.findViewById<View>(R.id.historyNextMonthButton).isEnabled }
            activity.findViewById<View>(R.id.historyNextMonthButton).performClick()
        }
        waitFor { cell(activity, first)?.contentDescription?.contains("По плану") == true }
    }

    @Test
    fun anEmptyGoalIsRefused() {
        val activity = start()
        activity.findViewById<View>(R.id.generateTrainingPlanButton).performClick()
        // Lets queued main-thread work run so the refusal has happened before the asserts.
        ShadowLooper.idleMainLooper()
        assertEquals("Опишите цель плана", activity.findViewById<EditText>(R.id.trainingPlanGoalInput).error)
        // An empty goal stores no plan in the backend.
        assertTrue(data.plans.isEmpty())
    }

    @Test
    fun adjustingAndDeletingAPlanChangeWhatTheBackendHolds() {
        // The plan is generated through the API client before the app starts, so the tab opens
        // with one active plan.
        val plan = runBlocking { TrainingPlanApiClient().generate("Бег 3 раза в неделю", "ru") }
        // Each planned row's duration by id, kept to compare after the adjustment.
        val before = data.planned.associate { it.getLong("id") to it.getInt("duration_minutes") }
        val activity = start()
        activity.findViewById<View>(R.id.adjustPlanLink).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val apply = find<Button>(dialog.window!!.decorView) { it.text.toString() == "Применить" }
        // The only active plan is preselected once the plans load.
        waitFor { apply.isEnabled }
        find<EditText>(dialog.window!!.decorView) { true }.setText("Хочу легче")
        apply.performClick()
        // The lighter plan is accepted once any row's duration drops below its earlier value.
        waitFor { data.planned.any { it.getInt("duration_minutes") < before.getValue(it.getLong("id")) } }

        var deleted = false
        // Deletion is opened directly for the generated plan id; the callback sets the flag the
        // test waits on.
        PlanDeletionDialog.show(activity, plan.planId!!, "План") { deleted = true }
        find<Button>(ShadowDialog.getLatestDialog().window!!.decorView) { it.text.toString() == "Удалить" }.performClick()
        waitFor { deleted }
        assertTrue(data.plans.isEmpty())
    }

    @Test
    fun fitDownloadSavesTheFilesBytes() {
        runBlocking { TrainingPlanApiClient().generate("Бег 3 раза в неделю", "ru") }
        val row = data.planned.first()
        // Fetches the first planned day through the client to get the workout object the download
        // takes.
        val workout = runBlocking { TrainingPlanApiClient().day(row.getString("planned_date")) }.workouts.first()
        val activity = start()
        // Launched in the activity's scope; the download first asks the system for a target
        // document.
        activity.scope.launch { activity.downloadWorkoutFit(activity.statusView, workout) }
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        // The request must be a create-document intent; the test answers it with a content Uri
        // whose output stream it captures.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val target = Uri.parse("content://documents/workout.fit")
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(target, saved)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        waitFor { saved.size() > 0 }
        // Bytes 8 to 11 of a FIT file header hold the ".FIT" marker, so this shows a FIT file was
        // written.
        assertEquals(".FIT", String(saved.toByteArray().copyOfRange(8, 12)))
    }

    @Test
    fun weeklyReviewShowsLastWeeksNumbers() {
        // Monday of last week; with a workout on it and another two days later, last week holds
        // two.
        val monday = today.minusWeeks(1).with(java.time.DayOfWeek.MONDAY)
        workout(monday, "Бег")
        workout(monday.plusDays(2), "Бег")
        val activity = start()
        val tab = activity.findViewById<ViewGroup>(R.id.historyTab)
        // The review opens from its heading and then shows last week's workout count.
        find<TextView>(tab) { it.text.toString() == "Итоги прошлой недели" }.performClick()
        waitFor { "Тренировки: 2" in texts(tab) }
    }

    /** The app from the launcher; the tab starts once the app open is reported. */
    private fun start(): MainActivity =
        session.start().also { activity -> waitFor { activity.trainingTabStarted } }

    private fun workout(date: LocalDate, title: String) {
        // A finished running workout from 12:00 to 12:40 UTC on the date, 8000 m; nextId keeps ids
        // unique in the store.
        data.exercises += JSONObject().put("id", backend.store.nextId()).put("started_at", "${date}T12:00:00Z")
            .put("ended_at", "${date}T12:40:00Z").put("normalized_type", "running").put("title", title)
            .put("distance_m", 8000).put("duration_seconds", 2400)
    }

    /**
     * Adds one planned day and returns its id; titles starting with "Сил" become strength, all
     * others running.
     */
    private fun planned(date: LocalDate, title: String, instructions: String = ""): Long {
        val id = backend.store.nextId()
        data.planned += JSONObject().put("id", id).put("planned_date", date.toString())
            .put("workout_type", if (title.startsWith("Сил")) "strength" else "running").put("title", title)
            .put("duration_minutes", 40).put("intensity", "easy").put("instructions", instructions)
        return id
    }

    /**
     * Finds a day cell among the grid's children by date; blank and header cells drop out by type,
     * and null means the date is not in the shown month.
     */
    private fun cell(activity: MainActivity, date: LocalDate): CalendarDayCell? =
        (0 until activity.historyCalendarGrid.childCount).map(activity.historyCalendarGrid::getChildAt)
            .filterIsInstance<CalendarDayCell>().firstOrNull { it.date == date }

    /**
     * The view and all its descendants, depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * The first view of type T in that tree that passes match; throws if none does, failing the
     * test.
     */
    private inline fun <reified T : View> find(view: View, match: (T) -> Boolean): T = views(view).filterIsInstance<T>().first(match)
}
