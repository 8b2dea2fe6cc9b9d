/*
 * Opens a completed workout from the home screen by loading its history day, finding the exercise
 * by id and rendering that day cut down to just that exercise, expanded. openCompletedWorkoutPage
 * sets the shared homeWorkoutOpening flag and launches the suspend routine, whose finally block
 * clears the flag on every exit path. When an exact match is required and the day loads without
 * it, the previous and next days are tried. Before caching or touching the UI, the code re-checks
 * that the signed-in user is still the given account.
 */
package ru.selmevo.healthconnectinspector

import android.widget.LinearLayout
import android.widget.Toast
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient
import ru.selmevo.healthconnectinspector.sync.HistoryDayDetail
import ru.selmevo.healthconnectinspector.sync.OfflineTrainingCache

internal suspend fun MainActivity.openHomeCompletedWorkout(date: String, requireExact: Boolean, account: Long, exercise: JSONObject) {
    // Loads a history day from the server; on failure falls back to the offline cache
    suspend fun loadDay(day: String): HistoryDayDetail? = try {
        // The server result is cached only while the same account is signed in, so one account's
        // data is never stored for another.
        HistoryApiClient().day(day).also { loadedDay ->
            if (AuthSession.user?.id == account) {
                OfflineTrainingCache.saveHistoryDay(this, loadedDay)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not treated as a load failure and answered
        // from the cache.
        throw e
    } catch (e: Exception) {
        if (AuthSession.user?.id == account) OfflineTrainingCache.loadHistoryDay(this, day) else null
    }

    // Finds the exercise with the same id in the given day
    fun select(day: HistoryDayDetail?): JSONObject? =
        day?.context?.optJSONArray("exercises")?.let { exercises -> (0 until exercises.length()).mapNotNull { index -> exercises.optJSONObject(index) } }.orEmpty()
            .firstOrNull { candidate -> candidate.optLong("id")==exercise.optLong("id") }

    try {
        val dayDetailResult = loadDay(date)
        var openDate = date
        var openDay = dayDetailResult
        var openExercise = select(openDay)
        if (requireExact && openExercise==null && openDay!=null) {
            // A date that does not parse gives an empty list and skips the search; otherwise the
            // previous day is tried before the next.
            val adjacentDays = listOfNotNull(runCatching { LocalDate.parse(date).minusDays(1) }.getOrNull(), runCatching { LocalDate.parse(date).plusDays(1) }.getOrNull())
            for (adjacentDate in adjacentDays) {
                if (AuthSession.user?.id != account) return
                // A day that fails on both server and cache ends the search rather than moving on
                // to the next date.
                val adjacentDay = loadDay(adjacentDate.toString()) ?: break
                val adjacentExercise = select(adjacentDay)
                if (adjacentExercise!=null) { openDate=adjacentDate.toString(); openDay=adjacentDay; openExercise=adjacentExercise; break }
            }
        }
        if (AuthSession.user?.id != account) return
        // Without requireExact, the passed exercise object is shown even when the day does not
        // contain it.
        if (requireExact && openExercise==null) {
            Toast.makeText(this, UiLocalizer.ui("Не удалось загрузить данные"), Toast.LENGTH_LONG).show()
            return
        }
        val directExerciseDay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        addExpandedDaySummary(
            directExerciseDay,
            HistoryDayDetail(
                openDate,
                openDay?.context?.let { day -> JSONObject(day.toString()) }?.apply {
                    put("exercises", JSONArray().put(openExercise ?: exercise))
                } ?: JSONObject().put("exercises", JSONArray().put(openExercise ?: exercise)),
                openDay?.summary
            ),
            false
        )
        // Open the first workout header so the exercise is shown expanded
        (0 until directExerciseDay.childCount)
            .mapNotNull { index -> (directExerciseDay.getChildAt(index) as? LinearLayout)?.getChildAt(0) as? CompactWorkoutHeader }
            .firstOrNull()
            ?.performClick()
    } finally {
        homeWorkoutOpening = false
    }
}

/** Opens a completed workout's exact page, unless one is already opening (then false). */
internal fun MainActivity.openCompletedWorkoutPage(date: String, account: Long, exerciseId: Long): Boolean {
    // The flag is cleared only by openHomeCompletedWorkout's finally block, so a second tap while
    // loading is rejected.
    if (homeWorkoutOpening) return false
    homeWorkoutOpening = true
    // A stub object holding only the id is enough, since select matches candidates by
    // optLong("id").
    scope.launch { openHomeCompletedWorkout(date, true, account, JSONObject().put("id", exerciseId)) }
    return true
}
