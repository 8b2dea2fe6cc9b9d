package ru.selmevo.healthconnectinspector

import android.view.View
import android.view.ViewGroup
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import ru.selmevo.healthconnectinspector.sync.StrengthProgramApiClient

/** Strength programmes from the home tab: carousel, programme page, start with and without a schedule, constructor, home card, cancellation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProgramLibraryTest {
    // A user whose synced workout gives the home its data, as the training block shows only then.
    private val session = StandInSession("lifter@example.com").signInWithCompleteProfile()
        .apply { workout(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), "running", 5_000, 1_800) }
    private val client = StrengthProgramApiClient()
    // Started by each test, after what it needs on the stand-in is there.
    private val activity by lazy { session.start() }
    private val home get() = activity.findViewById<ViewGroup>(R.id.homeTrainingContainer)

    @After
    fun tearDown() {
        GuidedWorkoutService.session?.clock?.stopAndDiscard()
        AuthSession.clear()
        session.close()
    }

    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    private fun shown(): List<String> = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::texts).orEmpty()
    /** Waits until a shown view under [root] (the latest dialog's, or a given one) carries [label], then taps it. */
    private fun tap(label: String, root: () -> View? = { ShadowDialog.getLatestDialog()?.window?.decorView }) {
        fun match() = root()?.let(::views)?.firstOrNull { ((it as? android.widget.TextView)?.text?.toString()?.trim() == label || it.contentDescription == label) && it.isShown }
        await { match() != null }
        match()!!.performClick()
    }
    private fun await(condition: () -> Boolean) = try { waitFor(condition) } catch (e: IllegalStateException) {
        throw AssertionError("${shown()} ${texts(home)} ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}", e)
    }

    /** The home's carousel card of the bodyweight programme, then its page's start. */
    private fun startHomeProgramme() {
        tap("Сила дома: всё тело") { home }
        tap("Приступить к тренировке")
    }

    @Test
    fun carouselShowsTheProgrammesAndACardOpensItsPage() {
        tap("Сила дома: всё тело") { home }
        await { "Занятия программы" in shown() }
        assertTrue("Гантели: верх и низ" in texts(home))
        assertTrue("День A" in shown())
    }

    @Test
    fun startingWithAScheduleFillsTheCalendar() {
        startHomeProgramme()
        tap("Составить расписание")
        tap("Добавить в календарь")
        // Three weekdays over six weeks.
        waitFor { session.backend.store.data(session.user.id).planned.size == 18 }
        // The training calendar shows them without a change of month (unless they start in the next one).
        val first = session.backend.store.data(session.user.id).planned.minOf { LocalDate.parse(it.getString("planned_date")) }
        if (first.isAfter(activity.historyCalendarMonth.plusMonths(1).minusDays(1))) activity.findViewById<View>(R.id.historyNextMonthButton).performClick()
        waitFor { views(activity.historyCalendarGrid).any { it is CalendarDayCell && it.date == first && it.contentDescription?.contains("По плану") == true } }
    }

    @Test
    fun startingWithoutAScheduleOpensTheNextWorkoutWhoseStartPlaysIt() {
        startHomeProgramme()
        tap("Запускать без расписания")
        await { "Сила дома: всё тело: День A" in shown() }
        assertEquals("active", session.backend.store.data(session.user.id).assignments.single().optString("status"))
        tap("Начать тренировку")
        await { "Приседания" in texts(activity.workoutPlayerDialog!!.window!!.decorView) }
    }

    @Test
    fun constructorRefusesNoMuscleGroupAndBuildsFromTheChoice() {
        tap("Конструктор тренировки") { home }
        tap("Составить тренировку")
        assertTrue("Выберите хотя бы одну группу мышц." in shown())
        tap("Выберите группы мышц")
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1) // legs
        tap("Составить тренировку")
        await { "Моя программа: ноги" in shown() }
    }

    @Test
    fun theHomeCardOfARunWithoutScheduleOpensItsNextWorkoutAndCancellingEndsIt() {
        runBlocking { client.startSequential(client.catalog().first().id, 1) }
        await { "0 из 18 занятий · без расписания" in texts(home) }
        tap("Сила дома: всё тело. Продолжить") { home }
        tap("Отменить продолжение")
        tap("Отменить")
        waitFor { runBlocking { client.active() }.length() == 0 }
    }
}
