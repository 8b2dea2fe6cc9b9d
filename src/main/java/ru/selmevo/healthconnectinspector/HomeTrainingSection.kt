/*
 * Shows the signed-in user's training for the current date in a vertical block: active programs
 * without a schedule, then today's planned workouts, then a program carousel. refresh decides
 * whether to load, shows the offline cached day at once if there is one, then fetches the day from
 * the server, saves it to the cache and re-renders. Account, date, last load time and the running
 * request are shared state, so a change of user or date resets the block and late results for an
 * old user or date are dropped.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.OfflineTrainingCache
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout
import ru.selmevo.healthconnectinspector.sync.StrengthProgramApiClient
import ru.selmevo.healthconnectinspector.sync.TrainingPlanApiClient
import ru.selmevo.healthconnectinspector.sync.TrainingPlanDay

/** Home block with today's training plan, programs without a schedule and the program carousel. */
internal class HomeTrainingSection(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val openWorkout: (PlannedWorkout) -> Unit,
    private val createPlan: () -> Unit
) : LinearLayout(activity) {
    /**
     * The account and date the shown content belongs to; a mismatch with the current ones makes
     * refresh clear the block.
     */
    private var account: Long? = null
    private var day = ""
    /**
     * Elapsed-realtime time of the last successful server load; 0 means none yet, so the next
     * refresh is not throttled.
     */
    private var lastLoaded = 0L
    private var request: Job? = null

    init {
        orientation = VERTICAL
    }

    /**
     * Converts dp to whole pixels, e.g. 8 dp at density 2.0 gives 16 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun refresh(force: Boolean = false) {
        val currentAccount = AuthSession.user?.id ?: return
        val today = LocalDate.now().toString()
        if (account != currentAccount || day != today) {
            // A new account or date cancels the old load and forgets its timestamp so the next
            // load runs at once.
            request?.cancel(); account = currentAccount; day = today; lastLoaded = 0L
            removeAllViews()
        }
        // At most one day load runs at a time; a call made while one is active does nothing.
        request?.takeIf { it.isActive }?.let { return }
        val now = SystemClock.elapsedRealtime()
        // Skips a non-forced reload within 60 s of the last one, e.g. loaded at 100000 ms and now
        // 130000 ms gives 30000, which is in range.
        if (!force && lastLoaded != 0L && now - lastLoaded in 0 until 60_000) return
        val cached = OfflineTrainingCache.loadDay(activity, today)
        cached?.let { render(it, cached = true) }
        if (cached == null) {
            removeAllViews(); addView(label(UiLocalizer.ui("Загружаем план на сегодня…"), 15f))
        }
        request = scope.launch {
            try {
                val loaded = TrainingPlanApiClient().day(today)
                // The user or date may have changed while waiting; a stale result is neither
                // cached nor shown.
                if (AuthSession.user?.id != currentAccount || LocalDate.now().toString() != today) return@launch
                OfflineTrainingCache.saveDay(activity, loaded)
                lastLoaded = SystemClock.elapsedRealtime()
                render(loaded, cached = false)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled load ends quietly instead of showing the
                // retry button.
                throw error
            } catch (_: Exception) {
                if (AuthSession.user?.id != currentAccount || day != today) return@launch
                // With a cached plan on screen, it stays and the retry button is appended below
                // it.
                if (cached == null) removeAllViews()
                addView(Button(activity).apply {
                    text = UiLocalizer.text(
                        activity,
                        UiLocalizer.ui(if (cached == null) "Не удалось загрузить план · повторить" else "Показан сохранённый план · обновить")
                    )
                    StandardUi.outlinedButton(this)
                    setOnClickListener { refresh(force = true) }
                })
            }
        }
    }

    private fun label(value: String, size: Float) = TextView(activity).apply {
        text = UiLocalizer.text(activity, value)
        textSize = size
        includeFontPadding = false
        AppTypography.applyTypeface(this, 400)
        setTextColor(activity.getColor(R.color.brand_ink))
    }

    /**
     * The programs section is always added first; the heading and cards appear only when the day
     * has workouts, and the carousel comes last in both cases.
     */
    private fun render(day: TrainingPlanDay, cached: Boolean) {
        removeAllViews()
        addSequentialPrograms()
        if (day.workouts.isEmpty()) {
            addView(carousel())
            return
        }
        addView(label(UiLocalizer.ui("Тренировка сегодня"), 20f).also { AppTypography.applyTypeface(it, 700) },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        day.workouts.forEach { workout ->
            val frame = PlannedWorkoutCardUi.frame(activity)
            frame.addView(PlannedWorkoutCardUi.header(activity, workout).apply {
                isClickable = true
                isFocusable = true
                contentDescription = workout.title + ". " + UiLocalizer.text(activity, "Открыть тренировку")
                // Opens the workout only if the same account is still signed in as when the block
                // was filled.
                setOnClickListener { if (AuthSession.user?.id == account) openWorkout(workout) }
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            PlannedWorkoutCardUi.planIdentity(activity, workout)?.let {
                frame.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        if (cached) addView(label(UiLocalizer.ui("Сохранённый план · обновляем…"), 12f))
        addView(carousel())
    }

    /** The programme carousel; a programme it starts reloads this block and the training calendar. */
    private fun carousel() = HomeProgramCarousel(activity, scope) {
        // Clearing lastLoaded and forcing the refresh reloads the day right away.
        lastLoaded = 0L; refresh(force = true); (activity as? MainActivity)?.onTrainingPlansChanged()
    }

    private fun addSequentialPrograms() {
        val container = LinearLayout(activity).apply { orientation = VERTICAL }
        addView(container)
        scope.launch {
            try {
                val programs = StrengthProgramApiClient().active()
                // A later render removes this container, so a detached container means its result
                // is no longer wanted.
                if (container.parent == null) return@launch
                repeat(programs.length()) { index ->
                    val program = programs.getJSONObject(index)
                    // lateinit lets the click callback refer to the card it belongs to.
                    lateinit var card: SequentialProgramCardView
                    card = SequentialProgramCardView(activity, scope, program) {
                        // The card stays disabled while the next session loads, blocking repeat
                        // taps; finally enables it again on success or failure.
                        card.isEnabled = false
                        scope.launch {
                            try { openWorkout(StrengthProgramApiClient().next(program.getLong("id"))) }
                            catch (error: CancellationException) { throw error }
                            catch (_: Exception) { Toast.makeText(activity, "Не удалось открыть занятие.", Toast.LENGTH_LONG).show() }
                            finally { card.isEnabled = true }
                        }
                    }
                    container.addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = dp(8)
                    })
                }
            } catch (_: Exception) {
                container.addView(label(UiLocalizer.ui("Не удалось загрузить программы без расписания · повторить"), 12f).apply {
                    // The 48 dp minimum height keeps the retry text easy to tap; tapping forces a
                    // full refresh.
                    minHeight = dp(48); setOnClickListener { refresh(force = true) }
                })
            }
        }
    }
}
