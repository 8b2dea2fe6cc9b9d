/*
 * Shows a planned workout's steps as a vertical checklist and records which of them the user
 * completed. Every step becomes one row, built in step order when the view is created. A plain
 * instruction gets only its text. Any other step gets a checkbox, a details line, an optional
 * exercise card and a hidden form for minutes and effort. Saving or unticking goes through record:
 * it writes a "done" entry and a "pending" request body to SharedPreferences under this
 * checklist's key and the step's index, then calls sync. sync launches the shared progress upload
 * on a main-thread scope that is cancelled when the view is detached.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.drawable.AnimatedImageDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

/**
 * The exercises of a planned workout as a checklist. Ticking one asks for its minutes and effort;
 * saving keeps them on the device and queues them for the backend, and every change then syncs.
 */
internal class PlanExerciseChecklist(
    context: Context,
    val userId: Long,
    val workout: PlannedWorkout,
) : LinearLayout(context) {
    /** The plan text, chosen as the guided session chooses it. */
    val source: String = workout.instructions.ifBlank { workout.target.ifBlank { workout.title } }
    /** The second field is the planned date: ExerciseProgressSync marks today's assessment by it. */
    val key: String = "$userId:${workout.date}:${workout.id}:" + PlanExerciseSteps.fingerprint(source)
    /**
     * Each call to sync overwrites this with the job it just launched.
     */
    var syncJob: Job? = null
    /**
     * A step's position in this list is its index in the preference keys, in the request body and
     * in the row order.
     */
    private val steps = PlanExerciseSteps.forWorkout(workout)
    /**
     * The "done:" and "pending:" entries both live in this file, keyed by the checklist key and
     * the step index.
     */
    private val prefs = context.getSharedPreferences("exercise_completion_v1", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later syncs can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Rows are added in the same order as steps, so child views line up with step indices.
     */
    init {
        orientation = VERTICAL
        steps.forEachIndexed { index, step ->
            addView(row(index, step), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        }
        // Sends what an earlier visit left queued.
        sync()
    }

    /**
     * The result is truncated, not rounded: 6 dp at density 2.625 is 15.75, which becomes 15 px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The Russian text is used only when the app language code is exactly "ru"; every other
     * language gets the English text.
     */
    fun copy(ru: String, en: String): String = if (AppLanguage.currentCode(context) == "ru") ru else en

    // Steps are stored by position: their ids come from fingerprint, which gives every step the same one.
    fun completion(index: Int): ExerciseCompletion? =
        prefs.getString("done:$key:$index", null)?.let { JSONObject(it) }?.let { ExerciseCompletion(it.getInt("minutes"), it.getInt("effort")) }

    /** Keeps the completion (null: not done), queues it for the backend and syncs. */
    fun record(index: Int, completion: ExerciseCompletion?) {
        // An index outside the steps list throws here, before anything is written.
        val step = steps[index]
        // When a step is cleared, the body still goes out with done=false and null minutes and
        // effort, so the server also hears about unticks. exerciseId comes from the prescription
        // first, then from the guide, and is JSON null when neither exists.
        val body = JSONObject()
            .put("planHash", PlanExerciseSteps.fingerprint(source))
            .put("stepIndex", index)
            .put("instruction", step.instruction)
            .put("exerciseId", step.prescription?.exerciseId ?: step.guide?.id ?: JSONObject.NULL)
            .put("done", completion != null)
            .put("minutes", completion?.minutes ?: JSONObject.NULL)
            .put("effort", completion?.effort ?: JSONObject.NULL)
        // commit writes synchronously, so both entries are stored before sync starts reading the
        // queue.
        prefs.edit().apply {
            // Removing the done entry makes completion() return null, and that is what the
            // checkbox and the details line read.
            if (completion == null) remove("done:$key:$index")
            else putString("done:$key:$index", JSONObject().put("minutes", completion.minutes).put("effort", completion.effort).toString())
            // A newer change of the same step replaces one still waiting.
            putString("pending:$key:$index", body.toString())
        }.commit()
        sync()
    }

    private fun sync() {
        // Started undispatched, so syncExerciseProgress waits for the previous job before this
        // one replaces it. A failed sync leaves its updates queued for the next one.
        syncJob = scope.launch(start = CoroutineStart.UNDISPATCHED) { runCatching { syncExerciseProgress(context) } }
    }

    /**
     * Once cancelled, the scope is never recreated, so no sync keeps running after the view leaves
     * the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scope.cancel()
    }

    /**
     * This helper makes every label in the row, in the brand ink colour unless a colour is given.
     */
    private fun text(value: CharSequence, size: Float, weight: Int, color: Int = context.getColor(R.color.brand_ink)) =
        TextView(context).apply {
            text = value
            textSize = size
            includeFontPadding = false
            AppTypography.applyTypeface(this, weight)
            setTextColor(color)
        }

    /**
     * This builds one step's row. It returns early with a text-only column for general
     * instructions, so their index never gets a checkbox or form.
     */
    private fun row(index: Int, step: PlanExerciseStep): View {
        val column = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = StandardUi.shape(context, context.getColor(R.color.brand_surface), 8, true)
        }
        val instruction = text(ExerciseGuide.link(context, step.instruction), 15f, 600).also(ExerciseGuide::enableLinks)
        // Rest notes and circuit headings are read, not ticked.
        if (PlanExerciseSteps.isGeneralInstruction(step.instruction)) {
            column.addView(instruction)
            return column
        }
        // The box starts ticked only when a completion is already stored for this index.
        val check = CheckBox(context).apply {
            isChecked = completion(index) != null
            contentDescription = step.instruction
        }
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(check, LayoutParams(dp(40), dp(40)))
        header.addView(instruction, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        column.addView(header)
        // The details line starts empty; refreshDetails fills it from the prescription and the
        // stored completion, and it runs again after every save or untick.
        val details = text("", 13f, 400, context.getColor(R.color.brand_text_secondary))
        val refreshDetails = StepDetailsUpdater(details, this, step)
        refreshDetails()
        column.addView(details, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { marginStart = dp(40) })
        // A card is shown only when the step has a guide entry.
        step.guide?.let { guide -> column.addView(card(guide, column)) }

        // This same maximum limits the slider and serves as the fallback for the prefilled
        // minutes.
        val sliderMaximum = ExerciseDurationRange.maximum(step.instruction, workout.durationMinutes)
        val form = LinearLayout(context).apply {
            orientation = VERTICAL
            visibility = View.GONE
            // Focusable, so dragging the slider can take focus from the time field.
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(40), dp(6), 0, 0)
        }
        val time = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            isSingleLine = true
            hint = copy(UiLocalizer.ui("Минуты"), "Minutes")
            setBackgroundResource(R.drawable.bg_input)
        }
        val timeSlider = SeekBar(context).apply { max = sliderMaximum }
        val timeHint = text("", 13f, 400, context.getColor(R.color.brand_text_secondary))
        time.addTextChangedListener(TimeTextWatcher(timeSlider, sliderMaximum, time, this, timeHint))
        timeSlider.setOnSeekBarChangeListener(TimeSliderListener(time, form, this))
        fun effortText(value: Int) = copy(UiLocalizer.ui("Усилие: $value/10"), "Effort: $value/10")
        // The middle of the scale until the user picks another cell.
        val effortLabel = text(effortText(5), 14f, 400)
        val effort = SegmentedRatingView(context, false, 5, minimum = 1) { effortLabel.text = effortText(it) }
        val save = Button(context).apply {
            isAllCaps = false
            text = copy(UiLocalizer.ui("Сохранить"), "Save")
            StandardUi.button(this)
            setOnClickListener {
                // Text that is not a number, "0", or "400" all set an error on the field and
                // record nothing. Only 1 to 300 is accepted, the same range that plannedMinutes
                // clamps to.
                val minutes = time.text.toString().toIntOrNull()
                if (minutes == null || minutes !in 1..300) {
                    time.error = copy(UiLocalizer.ui("От 1 до 300 минут"), "From 1 to 300 minutes")
                    return@setOnClickListener
                }
                record(index, ExerciseCompletion(minutes, effort.rating!!))
                // The box is ticked by code only after record has stored the completion.
                check.isChecked = true
                form.visibility = View.GONE
                refreshDetails()
            }
        }
        listOf(time, timeSlider, timeHint, effortLabel).forEach { form.addView(it) }
        form.addView(effort, LayoutParams(LayoutParams.MATCH_PARENT, dp(56)))
        form.addView(save)
        column.addView(form)
        // Ticking opens the form and only saving marks the step done; unticking clears it.
        check.setOnClickListener {
            // The branch is chosen by the stored completion, not by the box, because the click has
            // already flipped the box.
            if (completion(index) != null) {
                record(index, null)
                check.isChecked = false
                form.visibility = View.GONE
                refreshDetails()
            } else {
                // The click has just ticked the box, so it is reset; it becomes ticked only on
                // save.
                check.isChecked = false
                form.visibility = if (form.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                // The field is prefilled only when blank, so a value the user typed survives
                // closing and reopening the form.
                if (time.text.isBlank()) time.setText(plannedMinutes(step, sliderMaximum).toString())
            }
        }
        return column
    }

    /** The exercise card; tapping it opens the technique page. */
    private fun card(guide: ExerciseGuideEntry, column: LinearLayout): View {
        // Ref holders give the play button and the attach and lifecycle listeners one shared
        // drawable and one shared playing flag.
        val drawable = Ref.ObjectRef<AnimatedImageDrawable?>()
        // The card starts in the playing state, which matches the pause icon set below.
        val playing = Ref.BooleanRef().apply { element = true }
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = guide.copy(AppLanguage.currentCode(context)).title
            setOnClickListener { ExerciseGuide.show(context, guide) }
        }
        val play = ImageButton(context).apply {
            setImageResource(R.drawable.ic_exercise_pause)
            background = null
            // The play button starts hidden.
            visibility = View.GONE
            setOnClickListener {
                playing.element = !playing.element
                // Before a drawable is set, a tap only flips the flag and the icon.
                if (playing.element) drawable.element?.start() else drawable.element?.stop()
                setImageResource(if (playing.element) R.drawable.ic_exercise_pause else R.drawable.ic_exercise_play)
            }
        }
        val frame = FrameLayout(context).apply {
            addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(play, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.END or Gravity.BOTTOM))
            layoutParams = LayoutParams(dp(230), dp(160)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(6) }
        }
        // This is null when the context is not a LifecycleOwner; it is passed on as is.
        val owner = context as? LifecycleOwner
        frame.addOnAttachStateChangeListener(
            PictureAttachListener(owner, PictureLifecycleObserver(drawable, playing), Ref.ObjectRef(), this, guide.id, image, column, frame, drawable, play, playing)
        )
        return frame
    }

    /**
     * Example: 3 sets of 45 s with 60 s rest is 315 s, and 315/60 = 5.25 rounds up to 6 minutes,
     * clamped to 1–300. With no prescription the result is half the slider maximum, at least 1: a
     * maximum of 1 gives 0, which becomes 1.
     */
    private fun plannedMinutes(step: PlanExerciseStep, sliderMaximum: Int): Int =
        step.prescription?.let { prescription ->
            val (seconds, _) = prescription.seconds()
            ceil(prescription.sets * (seconds + prescription.restSeconds) / 60.0).toInt()
        }?.coerceIn(1, 300) ?: (sliderMaximum / 2).coerceAtLeast(1)

    companion object {
        // The step is found by identity. A step not in the list gives -1, and record never writes
        // that index. Example plan text: "3 × 30 s" for a timed prescription, "3 × 8–12" for a rep
        // range, "3 × 10" when the minimum and maximum are equal. The plan and the completion are
        // joined with " · ", and the line is hidden when both are absent.
        fun updateDetails(details: TextView, checklist: PlanExerciseChecklist, step: PlanExerciseStep) {
            val index = checklist.steps.indexOfFirst { it === step }
            val plan = step.prescription?.let { prescription ->
                val amount = prescription.durationSeconds?.let { checklist.copy(UiLocalizer.ui("$it сек"), "$it s") }
                    ?: if (prescription.repsMin == prescription.repsMax) "${prescription.repsMin}" else "${prescription.repsMin}–${prescription.repsMax}"
                "${prescription.sets} × $amount"
            }
            val done = checklist.completion(index)?.let {
                checklist.copy(UiLocalizer.ui("Выполнено: ${it.minutes} мин, усилие ${it.effort}/10"), "Done: ${it.minutes} min, effort ${it.effort}/10")
            }
            details.text = listOfNotNull(plan, done).joinToString(" · ")
            details.visibility = if (details.text.isEmpty()) View.GONE else View.VISIBLE
        }

        // The text follows the slider's progress: 75 shows as "1 h 15 min", 45 as "45 min".
        fun updateTimeHint(timeHint: TextView, checklist: PlanExerciseChecklist, slider: SeekBar) {
            val minutes = slider.progress
            timeHint.text = if (minutes >= 60) checklist.copy(UiLocalizer.ui("${minutes / 60} ч ${minutes % 60} мин"), "${minutes / 60} h ${minutes % 60} min")
                else checklist.copy(UiLocalizer.ui("$minutes мин"), "$minutes min")
        }
    }
}
