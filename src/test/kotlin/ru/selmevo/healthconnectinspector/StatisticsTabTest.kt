package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ru.selmevo.healthconnectinspector.sync.MonthlyStatistic

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StatisticsTabTest {
    // A complete profile: no required-profile form stays open, re-laid out on every frame, into the next test.
    private val session = StandInSession("runner@example.com").signInWithCompleteProfile()

    @After
    fun tearDown() = session.close()

    // The sport icons (assets approved_sports/*.webp) are not in the project: the spinner stays
    // unmeasured so its rows are not drawn.
    private fun start(): MainActivity =
        session.start().apply { findViewById<View>(R.id.statisticsSportSpinner).visibility = View.GONE }

    /**
     * The workouts go in before start() so the tab's first load sees them: two March runs (5 000 m
     * in 1 800 s with pulse 150, and 10 000 m in 5 400 s) and one May ride (30 000 m in 3 600 s).
     */
    private fun openWithWorkouts(): MainActivity {
        session.workout("2025-03-05T07:00:00Z", "running", 5_000, 1_800, heartRate = 150)
        session.workout("2025-03-20T07:00:00Z", "running", 10_000, 5_400)
        session.workout("2025-05-02T07:00:00Z", "cycling", 30_000, 3_600)
        val activity = start()
        activity.findViewById<View>(R.id.tabStatisticsButton).performClick()
        // Three options means "all" plus the two sports stored; it also shows the tab's load is
        // done before the period fields are filled.
        waitFor { activity.findViewById<Spinner>(R.id.statisticsSportSpinner).count == 3 }
        // Dates are typed as dd.MM.yyyy; the whole year gives one row per month.
        activity.findViewById<EditText>(R.id.statisticsFromInput).setText("01.01.2025")
        activity.findViewById<EditText>(R.id.statisticsToInput).setText("31.12.2025")
        return activity
    }

    private fun build(activity: MainActivity, rows: Int) {
        activity.findViewById<View>(R.id.statisticsBuildButton).performClick()
        // The row count is checked together with the enabled button, which marks the build as no
        // longer running.
        waitFor { activity.statisticsTableContainer.childCount == rows && activity.findViewById<View>(R.id.statisticsBuildButton).isEnabled }
    }

    /** Label, workouts, km and hours of each table row. */
    private fun rows(activity: MainActivity): List<List<String>> =
        (0 until activity.statisticsTableContainer.childCount).map { texts(activity.statisticsTableContainer.getChildAt(it)).take(4) }

    @Test
    fun optionsListTheSportsWithWorkouts() {
        val activity = openWithWorkouts()
        val spinner = activity.findViewById<Spinner>(R.id.statisticsSportSpinner)
        // Each spinner item is a Pair whose first element is the sport key.
        assertEquals(listOf("all", "running", "cycling"), (0 until spinner.count).map { (spinner.getItemAtPosition(it) as Pair<*, *>).first })
        // A plain user has no admin tab.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tabAdminButton).visibility)
    }

    @Test
    fun withoutWorkoutsTheNoticeShows() {
        val activity = start()
        activity.findViewById<View>(R.id.tabStatisticsButton).performClick()
        // The notice field is set once the load finds no workouts for the user.
        waitFor { activity.statisticsEmptyNotice != null }
        assertEquals(listOf("Статистика появится после первой тренировки"), texts(activity.statisticsTableContainer))
    }

    @Test
    fun monthlyAndYearlySummariesCountDistanceAndTime() {
        val activity = openWithWorkouts()
        // Header, twelve months, total.
        build(activity, 14)
        // March holds both runs; May the ride.
        assertEquals(listOf("2", "15", "2"), rows(activity)[3].drop(1))
        // Row 0 is the header, so row 3 is March (15 km from 15 000 m; 7 200 s is 2 h) and row 5
        // is May (30 000 m is 30 km; 3 600 s is 1 h).
        assertEquals(listOf("1", "30", "1"), rows(activity)[5].drop(1))
        // The last row, after the header and twelve months, sums all three: 3 workouts, 45 km, 10
        // 800 s = 3 h.
        assertEquals(listOf("Итого", "3", "45", "3"), rows(activity)[13])
        // The chart's series is the statistics chart metric for distance.
        assertEquals("Объём, км", texts(activity.statisticsChartContainer).first())
        // Grouping by year rebuilds the table as header, one row for 2025 and the total.
        activity.findViewById<View>(R.id.statisticsGroupYearButton).performClick()
        waitFor { activity.statisticsTableContainer.childCount == 3 }
        assertEquals(listOf(listOf("Год", "Трен.", "Км", "Часы"), listOf("2025", "3", "45", "3"), listOf("Итого", "3", "45", "3")), rows(activity))
    }

    /** Running's best results for 2025. */
    private fun openBestResults(): MainActivity = openWithWorkouts().apply {
        // Position 1 is running, by the option order asserted above.
        findViewById<Spinner>(R.id.statisticsSportSpinner).setSelection(1)
        findViewById<View>(R.id.statisticsBestModeButton).performClick()
        // 30:00 is the 5 km run's time, so its presence means the running best results are drawn.
        waitFor { "30:00" in texts(statisticsTableContainer) }
    }

    @Test
    fun bestResultsShowTheFastestEffortAndAnExcludedOneGoes() {
        val activity = openBestResults()
        // 5 km: the whole 5 km run beats the 10 km run's average pace (45:00).
        val card = (0 until activity.statisticsTableContainer.childCount).map { activity.statisticsTableContainer.getChildAt(it) }
            .first { "5 км" in texts(it) } as LinearLayout
        assertEquals(2, texts(card).count { it == "30:00" })
        allViews(card).filterIsInstance<ImageView>().first { it.hasOnClickListeners() }.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { "30:00" !in texts(activity.statisticsTableContainer) && activity.findViewById<View>(R.id.statisticsBuildButton).isEnabled }
        // With the 5 km run excluded, the 10 km run's 5 400 s gives 9:00 per km, so 45:00 for 5 km
        // becomes the best.
        assertTrue("45:00" in texts(activity.statisticsTableContainer))
    }

    @Test
    fun aBestResultsDateOpensItsWorkoutPage() {
        val activity = openBestResults()
        // The date link is found by its content description, which carries the 5 km run's date.
        allViews(activity.statisticsTableContainer).first { it.contentDescription == "Открыть тренировку, 05.03.2025" }.performClick()
        // homeWorkoutOpening stays true while the workout page is being opened.
        waitFor { !activity.homeWorkoutOpening }
        // The 5 km run's page, full screen.
        val page = ShadowDialog.getLatestDialog()
        assertTrue(page.isShowing)
        val shown = texts(page.window!!.decorView)
        // 5 000 m is shown as "5,00" in the Russian locale; the message lists the page's texts on
        // failure.
        assertTrue(shown.toString(), allViews(page.window!!.decorView).any { it is CompactWorkoutHeader } && shown.any { "5,00" in it })
    }

    @Test
    fun aRefusedRequestShowsTheErrorText() {
        val activity = openWithWorkouts()
        session.backend.store.tokens.clear()
        build(activity, 1)
        // The stand-in's own reason is what the user reads.
        assertEquals(listOf("Требуется вход"), texts(activity.statisticsTableContainer))
    }

    @Test
    fun paceIsMinutesAndSecondsPerKm() {
        // 305.4 s per km gives 5 whole minutes and 5 seconds; 3 600 s stays 60:00, not rolled into
        // hours; zero and NaN give a dash.
        assertEquals("5:05", StatisticsPace.format(305.4))
        assertEquals("60:00", StatisticsPace.format(3600.0))
        assertEquals("—", StatisticsPace.format(0.0))
        assertEquals("—", StatisticsPace.format(Double.NaN))
    }

    @Test
    fun highlightsShowTotalsWithADashForMissingPulse() {
        val host = LinearLayout(session.start())
        // 1234.56 km is shown with one decimal and a comma; the null pulse is shown as a dash.
        StatisticsHighlights.render(host, MonthlyStatistic("Итого", 7, 1234.56, 3.0, null))
        StatisticsHighlights.render(host, MonthlyStatistic("Итого", 7, 1234.56, 3.0, null), annual = true)
        // A second render replaces the first: a heading and two rows of two cards.
        assertEquals(3, host.childCount)
        assertEquals(listOf("За выбранный период", "Тренировки", "7", "Дистанция", "1234,6 км", "Время", "3 ч", "Средний пульс", "—", "уд/мин"),
            texts(host))
    }

    /**
     * Depth first, starting with the root, so clickable icons and content descriptions anywhere in
     * a card can be found.
     */
    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())
}
