/*
 * MainActivity extensions that start, reopen and display a guided or free-tempo workout session
 * held by GuidedWorkoutService. Each entry point needs a signed-in user. It sets up the service's
 * session by obtaining or restoring it, starts the service, then calls showWorkoutPlayer.
 * showWorkoutPlayer builds a dialog bound to that session, and a one-second ticker refreshes
 * stage, time and pace from the session clock while the dialog shows. Once the clock reports
 * finished, the controls hide and showWorkoutAfterParts waits for the autosave before adding the
 * wellbeing and meal cards. workoutPlayerDialog holds the open player and is cleared on its
 * dismissal.
 */
package ru.selmevo.healthconnectinspector

import android.Manifest
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

/** The header's "+": a free-tempo recording of one of the free sports. */
internal fun MainActivity.openWorkoutEntryMenu() {
    // Without a signed-in user, neither the menu nor a restored recording opens.
    val user = AuthSession.user?.id ?: return
    // A free recording still running is reopened rather than replaced.
    FreeTempoWorkoutStore.restore(this, user)?.let {
        GuidedWorkoutService.start(this)
        return showWorkoutPlayer()
    }
    val russian = AppLanguage.currentCode(this) == "ru"
    val sports = FreeTempoSports.all
    FitMeDialogBuilder(this)
        .setTitle(UiLocalizer.ui("Записать тренировку"))
        .setItems(sports.map { if (russian) it.ru else it.en }.toTypedArray()) { _, which ->
            val workout = FreeTempoWorkoutStore.create(this, user, sports[which].type)
            // obtain must run before start and showWorkoutPlayer, since the player returns early
            // when the service has no session.
            GuidedWorkoutService.obtain(this, workout, user)
            GuidedWorkoutService.start(this)
            showWorkoutPlayer()
        }
        .show()
}

/** Shows the player again for the signed-in user's running workout; a free one is restored after a restart. */
internal fun MainActivity.resumeWorkoutPlayer() {
    val user = AuthSession.user?.id ?: return
    // An open player is left as it is rather than stacking a second dialog.
    if (workoutPlayerDialog != null) return
    // A session counts only if it belongs to this user and its clock is neither finished nor
    // discarded; otherwise a saved free recording is restored and the service started.
    val running = GuidedWorkoutService.session?.takeIf { it.user == user && !it.clock.finished && !it.clock.discarded }
        ?: FreeTempoWorkoutStore.restore(this, user)?.also { GuidedWorkoutService.start(this) }
        ?: return
    // The player opens only when the running value is the service's session itself; a restored
    // recording that is not that session shows nothing.
    if (running === GuidedWorkoutService.session) showWorkoutPlayer()
}

/** Plays a planned workout: details' start button and a programme's next workout call this. */
internal fun MainActivity.startGuidedWorkout(workout: PlannedWorkout) {
    val user = AuthSession.user?.id ?: return
    try {
        GuidedWorkoutService.obtain(this, workout, user)
    } catch (legacy: IllegalArgumentException) {
        // Plans written before the stage format can't be played.
        StandardMessageDialog.show(this, UiLocalizer.ui("Тренировка"), UserErrors.message(legacy), FitMeDialogBuilder.closeText(this)) {}
        return
    }
    GuidedWorkoutService.start(this)
    showWorkoutPlayer()
}

/** The player page for the running session: stage, time, pace, voice; pause, next, finish. */
internal fun MainActivity.showWorkoutPlayer() {
    // Without a session there is nothing to show; an earlier player is dismissed so that only one
    // stays open.
    val s = GuidedWorkoutService.session ?: return
    workoutPlayerDialog?.dismiss()
    val language = AppLanguage.currentCode(this)
    fun label(size: Float, bold: Boolean = false) = TextView(this).apply {
        textSize = size
        setTextColor(getColor(R.color.brand_ink))
        AppTypography.applyTypeface(this, if (bold) 700 else 400)
    }
    fun button(text: String, outlined: Boolean = false) = Button(this).apply {
        this.text = UiLocalizer.ui(text)
        isAllCaps = false
        StandardUi.dialogActionButton(this, outlined)
    }
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(16), dp(20), dp(20))
        setBackgroundColor(Color.WHITE)
    }
    val dialog = Dialog(this, R.style.Theme_HealthConnectInspector)
    val title = label(22f, true).apply { text = s.workout.title }
    val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
    top.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
    top.addView(WorkoutLiveShareAction.icon(this, s))
    root.addView(top)
    val stage = label(20f, true)
    val upcoming = label(14f)
    val time = label(40f, true)
    // The -1, -2 pairs are MATCH_PARENT width and WRAP_CONTENT height.
    listOf(stage, upcoming, time).forEach { root.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }) }
    // A free recording has no target, so its needle shows speed against the sport's limit.
    val pace = PaceGaugeView(this).apply { freeMaxKmh = s.workout.freeRecordingId?.let { GpsPaceCoach.recordingLimit(s) } }
    root.addView(pace, LinearLayout.LayoutParams(-1, dp(210)).apply { topMargin = dp(12) })
    val pause = button("Пауза", true)
    val next = button("Далее", true)
    val finish = button("Завершить")
    val gps = button("GPS-темп", true)
    val voice = button("Голос", true)
    listOf(pause, next, finish, gps, voice).forEach { root.addView(it, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) }) }
    val after = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(after, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    val close = button("Закрыть", true)
    root.addView(close, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })

    // Makes the finish handling run once, although refresh keeps running every second after the
    // clock finishes.
    var completed = false
    fun refresh() {
        val current = s.clock.stage
        stage.text = current?.let { s.name(it, language) } ?: UiLocalizer.ui("Тренировка завершена")
        upcoming.text = s.nextWork()?.let { UiLocalizer.ui("Далее") + ": " + s.name(it, language) }.orEmpty()
        // Manual stages, distance stages and the finished state with no stage count elapsed time
        // up, while a timed stage counts remaining seconds down; current?.manual != false is also
        // true for a null stage.
        val seconds = if (current?.manual != false || current.distanceMeters != null) (s.clock.elapsed / 1000).toInt() else s.clock.remaining
        // Minutes and zero-padded seconds, e.g. 125 seconds shows as 2:05.
        time.text = "%d:%02d".format(seconds / 60, seconds % 60)
        // The gauge and the GPS button are opposites: once GPS pace is on, the gauge shows and the
        // button hides.
        pace.visibility = if (s.gpsPaceEnabled) android.view.View.VISIBLE else android.view.View.GONE
        pace.update(s.currentPaceSeconds, s.targetPace(), s.gpsPaceStatus)
        pause.text = UiLocalizer.ui(if (s.clock.paused) "Продолжить" else "Пауза")
        gps.visibility = if (s.gpsPaceEnabled) android.view.View.GONE else android.view.View.VISIBLE
        if (!s.clock.finished || completed) return
        completed = true
        // Close and Voice stay visible after the finish, so the user can still leave the page.
        listOf(pause, next, finish, gps).forEach { it.visibility = android.view.View.GONE }
        showWorkoutAfterParts(s, after)
    }
    pause.setOnClickListener {
        if (s.clock.paused) GuidedWorkoutService.resume(this) else GuidedWorkoutService.pause(this)
        refresh()
    }
    next.setOnClickListener { GuidedWorkoutService.next(this); refresh() }
    finish.setOnClickListener { GuidedWorkoutService.finish(this); refresh() }
    gps.setOnClickListener {
        // The service retries GPS every second, so a permission granted after this tap takes effect.
        if (!GpsPaceCoach.permitted(this)) requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 5806)
        // The flag is saved and the service started even while the permission request is still
        // pending.
        s.gpsPaceEnabled = true
        s.save()
        GuidedWorkoutService.start(this)
        refresh()
    }
    voice.setOnClickListener { WorkoutVoiceSettings.show(this) }
    close.setOnClickListener { dialog.dismiss() }
    // Reschedules itself on root every second, and stops once the dialog is no longer showing, so
    // a dismissed player stops refreshing.
    val ticker = object : Runnable {
        override fun run() {
            if (!dialog.isShowing) return
            refresh()
            root.postDelayed(this, 1_000L)
        }
    }
    dialog.setContentView(ScrollView(this).apply { addView(root) })
    // The field is cleared only if it still points to this dialog, so dismissing an older player
    // after a newer one opened does not forget the newer one.
    dialog.setOnDismissListener { if (workoutPlayerDialog === dialog) workoutPlayerDialog = null }
    workoutPlayerDialog = dialog
    dialog.show()
    // The first refresh runs after the dialog is shown, then the ticker repeats every second.
    root.post(ticker)
}

/** "Питание к тренировке" on a planned workout's page: the meal card for its planned start and end. */
internal fun MainActivity.showWorkoutMeals(workout: PlannedWorkout) {
    val user = AuthSession.user?.id ?: return
    // take(10) keeps the yyyy-MM-dd part of a longer date-time string, and take(5) below keeps
    // HH:mm of the time.
    val date = LocalDate.parse(workout.date.take(10))
    val start = MealEligibility.plannedStart(date, workout.time?.take(5))
    val minutes = workout.durationMinutes?.toDouble()
    // The planned end is derived by MealEligibility.completedAt from the start and the duration in
    // minutes.
    val card = WorkoutMealCard(this, user, WorkoutMeals.Context(date, workout.type, minutes, workout.intensity, workout.target,
        planned = true, startsAt = start, endsAt = MealEligibility.completedAt(start, minutes)))
    FitMeDialogBuilder(this).setView(ScrollView(this).apply { addView(card) }).show()
}

/** Once the backend has the workout: the wellbeing card, then meal suggestions. */
private fun MainActivity.showWorkoutAfterParts(s: GuidedWorkoutSession, after: LinearLayout) {
    // This placeholder stays until the autosave observer calls back.
    val saving = TextView(this).apply { text = UiLocalizer.ui("Сохраняем тренировку…") }
    after.addView(saving)
    GuidedWorkoutAutosave.observe(this, this, s.user, s.key) {
        // The exercise id is read from the JSON saved under the session key; with nothing stored,
        // the empty object yields 0.
        val exercise = JSONObject(s.prefs.getString(s.key, null) ?: "{}").optLong("exerciseId")
        after.removeView(saving)
        after.addView(WorkoutFeedbackCard(this, s.user, exercise.toString(), LocalDate.now(), initiallyExpanded = true) {})
        // Timed milliseconds are passed to endInstant as seconds; a null result leaves the meal's
        // end unknown.
        val end = WorkoutMeals.endInstant(s.endedAt, s.startedAt, s.clock.timedMillis() / 1000.0)
        // Work time is given in minutes, e.g. 1 800 000 ms of work gives 30.0.
        val meal = WorkoutMeals.Context(LocalDate.now(), s.workout.type, s.clock.workMillis() / 60_000.0, s.workout.intensity, s.workout.target,
            endsAt = end?.let { LocalDateTime.ofInstant(it, ZoneId.systemDefault()) })
        after.addView(WorkoutMealCard(this, s.user, meal), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }
}
