package ru.selmevo.healthconnectinspector

import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import ru.selmevo.healthconnectinspector.sync.StrengthProgramApiClient

/** Strength programmes: carousel, programme page, start with and without a schedule, constructor. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProgramLibraryTest {
    private val session = StandInSession("lifter@example.com")
    private val activity = session.start()

    @After
    fun tearDown() = session.close()

    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    private fun shown(): List<String> = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::texts).orEmpty()
    private fun tap(label: String) = views(ShadowDialog.getLatestDialog().window!!.decorView)
        .first { (it as? android.widget.TextView)?.text?.toString() == label || it.contentDescription == label }.performClick()
    private fun await(condition: () -> Boolean) = try { waitFor(condition) } catch (e: IllegalStateException) {
        throw AssertionError("${shown()} ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}", e)
    }
    private fun homeProgramme() = runBlocking { StrengthProgramApiClient().catalog() }.first { it.title == "Сила дома: всё тело" }

    @Test
    fun carouselShowsTheProgrammesAndACardOpensItsPage() {
        val carousel = HomeProgramCarousel(activity, activity.scope) {}
        await { "Гантели: верх и низ" in texts(carousel) }
        views(carousel).first { it.contentDescription == "Сила дома: всё тело" }.performClick()
        await { "Занятия программы" in shown() }
        assertTrue("День A" in shown())
    }

    @Test
    fun startingWithAScheduleFillsTheCalendar() {
        ProgramLibraryFlow.choose(activity, activity.scope, homeProgramme()) {}
        tap("Составить расписание")
        await { "Добавить в календарь" in shown() }
        tap("Добавить в календарь")
        // Three weekdays over six weeks.
        waitFor { session.backend.store.data(session.user.id).planned.size == 18 }
    }

    @Test
    fun startingWithoutAScheduleOpensTheNextWorkout() {
        ProgramLibraryFlow.choose(activity, activity.scope, homeProgramme()) {}
        tap("Запускать без расписания")
        await { (ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title }).toString() == "Сила дома: всё тело: День A" }
        assertEquals("active", session.backend.store.data(session.user.id).assignments.single().optString("status"))
    }

    @Test
    fun constructorRefusesNoMuscleGroupAndBuildsFromTheChoice() {
        ProgramLibraryFlow.constructor(activity, activity.scope) {}
        await { "Составить тренировку" in shown() }
        tap("Составить тренировку")
        assertTrue("Выберите хотя бы одну группу мышц." in shown())
        tap("Выберите группы мышц")
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1) // legs
        tap("Составить тренировку")
        await { "Моя программа: ноги" in shown() }
    }
}
