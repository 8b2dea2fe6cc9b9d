/*
 * Draws one month of the inline history calendar into the activity's grid and wires each day cell
 * to load that day's details. drawCalendar gets completed and planned workout data from
 * loadCalendarData and stores it in OfflineTrainingCache; if loading fails, it falls back to the
 * cached calendar. It then rebuilds the grid and attaches click handlers. The handlers first show
 * cached day data, then launch loadCalendarCell. render is the entry point: its finally block
 * turns off progress on the month buttons. A render generation number, checked against
 * MainActivity.historyCalendarRenderGeneration at several points, stops a render that a newer one
 * has replaced from touching the UI.
 */
package ru.selmevo.healthconnectinspector

import android.widget.GridLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.OfflineTrainingCache

/**
 * Holds the inputs for one render pass. renderGeneration is fixed when the object is created, so
 * any later increase of the activity's counter marks this pass as stale. visibleDayCount cells are
 * drawn, starting at targetMonth.
 */
internal class InlineHistoryCalendarRender(
    private val targetMonth: LocalDate,
    private val visibleEnd: LocalDate,
    private val activity: MainActivity,
    private val renderGeneration: Long,
    private val visibleDayCount: Int,
    private val selectToday: Boolean,
    private val calendarCellHeight: Int,
) {
    suspend fun render() {
        try {
            drawCalendar()
        } finally {
            // Only the latest render re-enables the month navigation buttons.
            if (renderGeneration == activity.historyCalendarRenderGeneration) {
                activity.setButtonProgress(
                    listOf(R.id.historyPrevMonthButton, R.id.historyNextMonthButton),
                    false
                )
            }
        }
    }

    /**
     * Reports a failed load only if this render is still the current one, so an outdated failure
     * cannot overwrite a newer calendar's status.
     */
    private fun showError(throwable: Exception) {
        if (renderGeneration != activity.historyCalendarRenderGeneration) return
        activity.statusView.setText(
            UiLocalizer.ui("Не удалось загрузить календарь")
        )
        activity.resultView.setText(activity.friendlyErrorMessage(throwable))
    }

    private suspend fun drawCalendar() {
        try {
            val monthStart = targetMonth.withDayOfMonth(1)
            // An ISO date such as 2024-03-01 becomes the month key 2024-03, and the full-weeks
            // variant is stored under 2024-03_full_weeks.
            var cacheKeyMonthStart = monthStart.toString().take(7)
            var usingOfflineCalendar = false
            val remoteCalendarData = try {
                // coroutineScope makes any failure inside the load come out here as an exception,
                // so the catch below can switch to cached data.
                coroutineScope {
                    loadCalendarData(monthStart, visibleEnd)
                }.let { (workoutDays, plannedDays) ->
                    val workoutCounts = workoutDays.associate {
                        it.date to it.exerciseCount
                    }
                    val workoutTypes =
                        workoutDays.associate {
                            it.date to it.workoutTypes
                        }
                    OfflineTrainingCache.saveCalendar(
                        activity,
                        "${cacheKeyMonthStart}_full_weeks",
                        workoutCounts,
                        workoutTypes,
                        plannedDays
                    )
                    Triple(workoutCounts, workoutTypes, plannedDays)
                }
            } catch (exception: Exception) {
                // Cancellation is rethrown so that a cancelled render is not treated as an offline
                // fallback.
                if (exception is CancellationException) throw exception
                // Fall back to the saved calendar, first the full-weeks variant, then the plain month.
                val cached =
                    OfflineTrainingCache.loadCalendar(
                        activity,
                        "${cacheKeyMonthStart}_full_weeks"
                    )
                        ?: OfflineTrainingCache.loadCalendar(activity, cacheKeyMonthStart)
                        ?: throw exception
                // This line runs only when a cached calendar was found; otherwise the original
                // exception reaches the outer catch and showError.
                usingOfflineCalendar = true
                Triple(cached.completedWorkouts, cached.completedWorkoutTypes, cached.plannedDays)
            }
            val data = remoteCalendarData.first
            val workoutTypes = remoteCalendarData.second
            val plannedCounts = remoteCalendarData.third
                .associate { it.date to it.workoutCount }
            // Only planned days that carry weather appear here; mapNotNull drops the rest.
            val plannedWeatherByDate = remoteCalendarData.third.mapNotNull { day ->
                day.weather?.let { day.date to it }
            }.toMap()
            val plannedTypes = remoteCalendarData.third
                .associate { it.date to it.workoutTypes }
            // Checked after the slow load, because a newer render may have started while this one
            // waited.
            if (renderGeneration != activity.historyCalendarRenderGeneration) return

            activity.historyCalendarGrid.removeAllViews()
            activity.drawInlineHistoryHeaders()
            if (usingOfflineCalendar) {
                activity.statusView.setText(UiLocalizer.ui("Офлайн · показан сохранённый календарь"))
            }
            // dayOfWeek.value runs from Monday=1 to Sunday=7, so a month starting on Wednesday (3)
            // gets 2 blank cells and its first day lands in the third column.
            val leadingEmptyCells = monthStart.dayOfWeek.value - 1
            repeat(leadingEmptyCells) {
                activity.historyCalendarGrid.addView(
                    TextView(activity),
                    GridLayout.LayoutParams().apply {
                        // Zero width plus column weight 1f gives all seven columns equal width.
                        width = 0
                        height = calendarCellHeight
                        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    }
                )
            }

            for (dayIndex in 1..visibleDayCount) {
                // Rechecked for each cell, so a superseded render stops adding cells to the grid.
                if (renderGeneration != activity.historyCalendarRenderGeneration) return
                // Days past the month's end, when visibleDayCount is longer than the month, are
                // flagged as outside the month by the last CalendarDayCell argument.
                val date = targetMonth.plusDays((dayIndex - 1).toLong())
                val key = date.toString()
                // Dates with no entry count as zero workouts.
                val exerciseCount = data[key] ?: 0
                val plannedWorkouts = plannedCounts[key] ?: 0
                val weather = plannedWeatherByDate[key]
                val workoutTypesForDay = workoutTypes[key].orEmpty()
                val plannedTypesForDay = plannedTypes[key].orEmpty()
                val isToday = date == LocalDate.now()
                val weatherLabel = weather?.let {
                    // kotlin.math.round rounds half to even, so 21.6 gives 22 and 2.5 gives 2. A
                    // positive value shows as " +22°", zero as " 0°" and negatives keep their own
                    // minus sign.
                    val maxTemperature = it.maxTemperatureC?.let { value -> round(value).toInt() }
                    val temperature = maxTemperature?.let { value ->
                        " ${if (value > 0) "+" else ""}$value°"
                    }.orEmpty()
                    activity.weatherCalendarSymbol(
                        it.conditions,
                        it.precipitationProbabilityPercent ?: 0
                    ) + temperature
                }
                val cell = CalendarDayCell(
                    activity,
                    date,
                    workoutTypesForDay,
                    exerciseCount,
                    plannedTypesForDay,
                    plannedWorkouts,
                    weatherLabel,
                    activity.selectedCalendarDate == date,
                    date.month != targetMonth.month
                ).apply {
                    setOnClickListener { clickedView ->
                        val sameDay = activity.selectedCalendarDate == date
                        // Moving to another day clears the table and the saved fingerprint and
                        // planned day, so the old day's state is not carried over. Clicking the
                        // same day again keeps them.
                        if (!sameDay) {
                            activity.clearHistoryTable()
                            activity.lastHistoryFingerprint = null
                            activity.lastPlannedDay = null
                        }
                        activity.selectedCalendarDate = date
                        activity.updateTrainingDayHeading(date.toString())
                        // Updates every cell's selection flag so that only the clicked date stays
                        // selected.
                        for (childIndex in 0 until activity.historyCalendarGrid.childCount) {
                            (activity.historyCalendarGrid.getChildAt(childIndex)
                                as? CalendarDayCell)?.let { it.isSelected = it.date == date }
                        }
                        // Each click gets a new, larger id, which is passed to loadCalendarCell
                        // with this load.
                        val requestId = ++activity.calendarDayRequest
                        val cachedPlanned = OfflineTrainingCache.loadDay(activity, date.toString())
                        val cachedHistory = OfflineTrainingCache.loadHistoryDay(activity, date.toString())
                        // Cached planned and history data are drawn at once, before the launched
                        // load finishes.
                        cachedPlanned?.let { activity.renderPlannedWorkouts(it) }
                        cachedHistory?.let { activity.renderHistoryDayTable(it) }
                        // Sets progress on the clicked cell; the cell itself is then handed to
                        // loadCalendarCell.
                        activity.setViewProgress(clickedView, true)
                        activity.historyDateInput.setText(
                            date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                        )
                        activity.lifecycleScope.launch {
                            activity.loadCalendarCell(
                                date,
                                requestId,
                                cachedHistory,
                                clickedView
                            )
                        }
                    }
                }
                activity.historyCalendarGrid.addView(
                    cell,
                    GridLayout.LayoutParams().apply {
                        width = 0
                        height = calendarCellHeight
                        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                        setMargins(activity.dp(1), activity.dp(2), activity.dp(1), activity.dp(2))
                    }
                )
            }

            // Clicking today's cell runs the full click path above. Nothing happens if today is
            // not among the visible days.
            if (selectToday) {
                for (childIndex in 0 until activity.historyCalendarGrid.childCount) {
                    val cell = activity.historyCalendarGrid.getChildAt(childIndex) as? CalendarDayCell
                    if (cell?.date == LocalDate.now()) {
                        cell?.performClick()
                    }
                }
            }

            // Plan days are saved only when they came from the network, so cached data is not
            // written back.
            if (!usingOfflineCalendar) {
                activity.lifecycleScope.launch {
                    saveTrainingPlanDays(remoteCalendarData.third, activity)
                }
            }
        } catch (exception: Exception) {
            // Cancellation passes through; any other failure, including an empty cache, is shown
            // only if this render is still current.
            if (exception is CancellationException) throw exception
            showError(exception)
        }
    }

}
