package ru.selmevo.healthconnectinspector

import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.CurrentStateApiClient

/**
 * Loads the home tab: today's saved snapshot at once (or the loading skeleton), then the server
 * context and the optional stages, each publishing what it adds. Without the server the offline
 * state shows, with the saved data when there is some, and its button loads again.
 */
internal fun MainActivity.loadCurrentState() {
    val user = AuthSession.user?.id ?: return
    val date = LocalDate.now()
    val started = SystemClock.elapsedRealtime()
    homeStateLoadStarted = started
    val saved = HomeSnapshotStore.load(this, user)
    // The summary shown so far belongs to this user only if the shown context does.
    if (homeContext?.optLong("_homeUser") != user) homeSummary.element = saved?.summary
    if (saved != null) publish(saved.context, homeSummary, user, date)
    if (saved == null && homeContext?.optLong("_homeUser") != user) {
        HomeStatePresentation.showInitialLoading(this)
    } else {
        HomeStatePresentation.showCompactLoading(this)
    }
    findViewById<FoodBalanceView>(R.id.homeCalorieBalance).refresh()
    (findViewById<LinearLayout>(R.id.automaticWorkoutContainer).getChildAt(0) as? AutomaticWorkoutCard)?.refresh()
    (findViewById<LinearLayout>(R.id.homeTrainingContainer).getChildAt(0) as? HomeTrainingSection)?.refresh()
    setButtonProgress(listOf(R.id.refreshCurrentStateButton), true)
    scope.launch {
        try {
            val context = try {
                CurrentStateApiClient().loadContext()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                RemoteDiagnostics.record("home.context.failure", error)
                if (homeStateLoadStarted == started && HomeStateStages.isCurrentDay(user, date)) {
                    val label = saved?.let {
                        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(Instant.ofEpochMilli(it.savedAt).atZone(ZoneId.systemDefault()))
                    }
                    HomeStatePresentation.showOffline(this@loadCurrentState, label) { loadCurrentState() }
                }
                return@launch
            }
            if (homeStateLoadStarted != started) return@launch
            publish(context, homeSummary, user, date)
            loadHomeStateActivity(context, homeSummary, user, date, started)
            loadHomeStateComparisons(context, homeSummary, user, date, started)
            // Before the summary, which may wait long for the AI.
            workoutMatchesStage(user, this@loadCurrentState, date, started)
            summaryStage(homeSummary, true, this@loadCurrentState, user, date, context, started)
            if (homeStateLoadStarted == started) findViewById<TextView>(R.id.homeUpdateStatus).isVisible = false
        } finally {
            if (homeStateLoadStarted == started) setButtonProgress(listOf(R.id.refreshCurrentStateButton), false)
        }
    }
}

/** After new Health Connect data reached the server: today's metrics again, without the loading states. */
internal suspend fun MainActivity.refreshHomeMetricsFromServer(userId: Long) {
    val date = LocalDate.now()
    val context = try {
        CurrentStateApiClient().loadContext()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // The metrics shown stay; the next load or change tries again.
        RemoteDiagnostics.record("home.metrics.failure", error)
        return
    }
    publish(context, homeSummary, userId, date)
}
