/*
 * Builds the exercise technique screens in code: it turns exercise mentions in text into tappable
 * spans, shows a full-screen library dialog you can search, and shows a full-screen technique
 * dialog for each exercise. Library search filters a list sorted once and pushes the result into
 * the adapter. Tapping a row or a linked mention opens the technique dialog through show. That
 * dialog loads its illustration in a coroutine only after it appears. The loader, the play/pause
 * button and a lifecycle observer share the animation state, and dismissing cancels the scope,
 * stops the animation and removes the observer. Both dialogs restyle the header's back button by
 * walking the header's view tree.
 */
package ru.selmevo.healthconnectinspector

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

object ExerciseGuide {
    /**
     * Compares the current language code with "ru"; any other code falls back to the English
     * strings throughout this object.
     */
    private fun ru(context: Context): Boolean = AppLanguage.currentCode(context) == "ru"

    /**
     * The title is picked by language and then passed through UiLocalizer.ui, like every
     * user-facing string built here.
     */
    fun libraryTitle(context: Context): String = UiLocalizer.ui(
        if (ru(context)) "Упражнения: как выполнять" else "Exercises: how to perform",
    )

    /**
     * Copies the text into a SpannableStringBuilder and attaches one ClickableSpan over each range
     * that ExerciseCatalog.mentions reports. The spans are exclusive at both ends, so text
     * inserted at a boundary does not join the link. Taps only reach the spans once the TextView
     * has a movement method, so pair this with enableLinks.
     */
    fun link(context: Context, text: CharSequence): CharSequence {
        val spannable = SpannableStringBuilder(text)
        ExerciseCatalog.mentions(text.toString()).forEach { mention ->
            spannable.setSpan(
                object : ClickableSpan() {
                    // Uses the context passed to link, not the widget's own context, so the
                    // technique dialog opens on that context.
                    override fun onClick(widget: View) = show(context, mention.exercise)
                },
                mention.start,
                mention.end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return spannable
    }

    /**
     * LinkMovementMethod is what sends taps to the ClickableSpans created by link; the color
     * applies to link text in this view.
     */
    fun enableLinks(view: TextView) {
        view.movementMethod = LinkMovementMethod.getInstance()
        view.setLinkTextColor(Color.rgb(24, 106, 164))
    }

    /**
     * Builds the library dialog: heading, search field, list with empty-state text and footer,
     * under a header whose back action dismisses the dialog. The search filter and the item-click
     * handler share the visibleExercises variable, so a clicked position always indexes into the
     * same list the adapter shows.
     */
    fun showLibrary(context: Context) {
        val language = AppLanguage.currentCode(context)
        // Sorted once by localized title in the current language; later filtering keeps this order
        // because filter preserves element order.
        val allExercises = ExerciseCatalog.entries.sortedBy { it.copy(language).title }
        var visibleExercises = allExercises
        // This scope is handed to the adapter. SupervisorJob stops one failed child from
        // cancelling the others, and the dismiss listener cancels the whole scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 12), 0, dp(context, 12), dp(context, 12))
            setBackgroundColor(context.getColor(R.color.brand_surface))
        }
        val heading = caption(context, UiLocalizer.ui(if (ru(context)) "Техника и варианты выполнения" else "Technique and exercise variations"))
        content.addView(heading, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(context, 10) })
        val search = EditText(context).apply {
            hint = UiLocalizer.ui(if (ru(context)) "Найти упражнение" else "Find exercise")
            isSingleLine = true
            // The InsetDrawable adds 4dp above and below the rounded outline, so the visible box
            // is 8dp shorter than the 48dp row height given to the field.
            background = InsetDrawable(
                StandardUi.shape(context, context.getColor(R.color.brand_surface), 8, true).apply {
                    setStroke(dp(context, 1), context.getColor(R.color.brand_blue))
                },
                0,
                dp(context, 4),
                0,
                dp(context, 4),
            )
            setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
            textSize = 15f
            AppTypography.applyTypeface(this, 400)
            setTextColor(context.getColor(R.color.brand_ink))
            setHintTextColor(context.getColor(R.color.brand_text_secondary))
            includeFontPadding = false
            // The icon goes on the relative start side, so it moves to the right in RTL layouts;
            // bounds must be set explicitly for the relative compound-drawable setter.
            setCompoundDrawablesRelative(
                context.getDrawable(R.drawable.library_search_approved)!!.apply {
                    setBounds(0, 0, dp(context, 22), dp(context, 22))
                },
                null,
                null,
                null,
            )
            compoundDrawablePadding = dp(context, 12)
        }
        val list = ListView(context).apply {
            divider = ColorDrawable(Color.TRANSPARENT)
            dividerHeight = dp(context, 8)
        }
        val adapter = ExerciseLibraryAdapter(context, scope, language, visibleExercises)
        list.adapter = adapter
        // Reads visibleExercises when the click happens rather than capturing it, so after
        // filtering, position 0 is the first match and not the first exercise overall.
        list.setOnItemClickListener { _, _, position, _ -> show(context, visibleExercises[position]) }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Keeps entries whose localized, Russian or English title contains the trimmed query,
            // ignoring case, so users can search in either language whatever the app language is.
            // An empty or whitespace-only query matches every entry and restores the full list.
            // Example: typing "squat" in the Russian UI still finds an entry whose English title
            // contains "Squat".
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                val query = value.toString().trim()
                visibleExercises = allExercises.filter { exercise ->
                    val localized = exercise.copy(language)
                    localized.title.contains(query, ignoreCase = true) ||
                        exercise.ru.title.contains(query, ignoreCase = true) ||
                        exercise.en.title.contains(query, ignoreCase = true)
                }
                // The adapter gets the same list object the click listener reads, which keeps
                // positions aligned; notifyDataSetChanged then redraws the rows.
                adapter.setEntries(visibleExercises)
                adapter.notifyDataSetChanged()
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        content.addView(search, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 48),
        ))
        // The FrameLayout stacks the empty-state caption over the list. As the list's emptyView,
        // the caption is shown by ListView only when the filtered list has no rows.
        val listContainer = android.widget.FrameLayout(context).apply {
            addView(list, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            val empty = caption(context, UiLocalizer.ui(if (ru(context)) "Упражнения не найдены" else "No exercises found")).apply {
                gravity = Gravity.CENTER
                visibility = View.GONE
            }
            addView(empty, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            list.emptyView = empty
        }
        // A height of 0 with weight 1 makes the list area take whatever vertical space the
        // heading, search field and footer leave.
        content.addView(listContainer, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ).apply {
            topMargin = dp(context, 10)
        })
        val footer = caption(
            context,
            UiLocalizer.ui(if (ru(context)) "Откройте упражнение, чтобы посмотреть технику." else "Open an exercise to see its technique."),
            12f,
        )
        footer.setTextColor(context.getColor(R.color.brand_text_secondary))
        content.addView(footer, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(context, 10)
        })

        val shell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val dialog = Dialog(context, R.style.FitMeDialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(shell)
        }
        // Appearance setup is applied to the window before content shows; if the dialog has no
        // window, the let block is skipped.
        dialog.window?.let(AppAppearance::install)
        shell.addView(ApprovedPageHeader(
            context = context,
            title = UiLocalizer.ui(if (ru(context)) "Каталог упражнений" else "Exercise library"),
            back = dialog::dismiss,
        ).also { header ->
            styleBackButton(context, header)
        })
        shell.addView(content, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        // Cancels the adapter's coroutines on any dismissal, whether from the header back action,
        // the system back button or anything else.
        dialog.setOnDismissListener { scope.cancel() }
        dialog.show()
        // Size and background are set after show so the dialog fills the screen. The soft-input
        // flags keep the keyboard hidden on open and resize the content when the keyboard appears,
        // so the list shrinks instead of being covered.
        dialog.window?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
            setBackgroundDrawable(StandardUi.dialogBackground(context))
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
        }
    }

    /**
     * Converts dp to pixels using the display density and truncates. Example: at density 2.75,
     * 12dp gives 33.0, which becomes 33, and 22dp gives 60.5, which becomes 60.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    /**
     * Shared builder for plain text views: the given size and weight, ink color and no font
     * padding. caption is the same without the weight parameter, always using weight 400.
     */
    private fun label(context: Context, text: String, size: Float = 15f, weight: Int = 400): TextView =
        TextView(context).apply {
            this.text = text
            textSize = size
            includeFontPadding = false
            setTextColor(context.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, weight)
        }

    private fun caption(context: Context, text: String, size: Float = 15f): TextView =
        TextView(context).apply {
            this.text = text
            textSize = size
            includeFontPadding = false
            AppTypography.applyTypeface(this, 400)
            setTextColor(context.getColor(R.color.brand_ink))
        }

    // Restyles every image button inside the header as the approved back control.
    private fun styleBackButton(context: Context, view: View) {
        // Walks the tree depth-first; the tint is cleared and the rotation reset so the drawable
        // shows exactly as drawn. In RTL, scaleX of -1 mirrors the arrow to match the reading
        // direction.
        if (view is ImageButton) {
            view.setImageResource(R.drawable.library_back_approved)
            view.imageTintList = null
            view.rotation = 0f
            view.scaleX = if (AppLanguage.isRtl(context)) -1f else 1f
            // The layout params are changed in place and reassigned so the view requests a new
            // layout at the 48dp size; the 18/15dp padding then shrinks the drawn icon inside that
            // touch area.
            view.layoutParams = view.layoutParams.apply {
                width = dp(context, 48)
                height = dp(context, 48)
            }
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            view.setPadding(dp(context, 18), dp(context, 15), dp(context, 18), dp(context, 15))
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                styleBackButton(context, view.getChildAt(index))
            }
        }
    }

    /**
     * Builds the technique page top to bottom in one vertical column and wraps it in a scrolling
     * full-screen dialog: title, optional equipment chip, image slot, play/pause button, numbered
     * steps, mistake and easier boxes, notices, optional source link and an illustration note. The
     * image itself is loaded only after the dialog is shown.
     */
    fun show(context: Context, exercise: ExerciseGuideEntry) {
        val ru = ru(context)
        val localized = exercise.copy(AppLanguage.currentCode(context))
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 14))
            setBackgroundColor(context.getColor(R.color.brand_surface))
        }
        column.addView(label(context, localized.title, 28f, 700))
        // The equipment chip is added only when the detail text is not blank, so exercises without
        // equipment leave no empty pill.
        val equipment = ExerciseLibraryArtwork.detail(exercise, AppLanguage.currentCode(context))
        if (equipment.isNotBlank()) {
            column.addView(label(context, equipment, 14f).apply {
                background = StandardUi.shape(context, 0xFFE1F3FF.toInt(), 6)
                setPadding(dp(context, 8), dp(context, 2), dp(context, 8), dp(context, 2))
                setTextColor(context.getColor(R.color.brand_blue))
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(context, 4)
                bottomMargin = dp(context, 6)
            })
        }
        // The content description joins the title and all steps, so screen readers announce the
        // technique even though the image is purely visual.
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = localized.title + ". " + localized.steps.joinToString(" ")
        }
        // The image slot has a fixed 220dp height; the squat artwork later switches this to wrap
        // content.
        column.addView(image, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 220)
        ).apply {
            topMargin = dp(context, 4)
            bottomMargin = dp(context, 8)
        })
        // drawable and playing are shared by the button, the lifecycle observer, the loader and
        // the dismiss listener. playing starts true, so a loaded animation starts automatically
        // and the button reads Pause.
        var drawable: AnimatedImageDrawable? = null
        var playing = true
        val playback = Button(context).apply {
            isAllCaps = false
            // Stays hidden until a loaded image turns out to be an AnimatedImageDrawable.
            visibility = View.GONE
            StandardUi.outlinedButton(this)
        }
        fun updatePlayback() {
            playback.text = UiLocalizer.ui(if (playing) (if (ru) "Пауза" else "Pause") else (if (ru) "Продолжить" else "Resume"))
        }
        updatePlayback()
        // Flips the flag and starts or stops the animation; with no drawable, only the label
        // changes.
        playback.setOnClickListener {
            playing = !playing
            if (playing) drawable?.start() else drawable?.stop()
            updatePlayback()
        }
        column.addView(playback, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        column.addView(label(context, UiLocalizer.ui(if (ru) "Как выполнять" else "How to perform"), 20f, 700), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            bottomMargin = dp(context, 6)
        })
        // Each row holds a 24x22dp badge numbered from 1 and the step text, which takes the
        // remaining width through weight 1.
        localized.steps.forEachIndexed { index, step ->
            val row = LinearLayout(context).apply { gravity = Gravity.TOP }
            row.addView(
                label(context, "${index + 1}", 14f, 600).apply {
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(R.color.brand_blue))
                    background = StandardUi.shape(context, 0xFFD7EEFF.toInt(), 10)
                },
                LinearLayout.LayoutParams(dp(context, 24), dp(context, 22)).apply { marginEnd = dp(context, 10) })
            row.addView(label(context, step), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            column.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(context, 6) })
        }
        // Local helper for the tinted info boxes. Blank text returns early, so a missing mistakes
        // or easier text leaves no empty box.
        fun addInfo(title: String, text: String, icon: Int, fill: Int, stroke: Int) {
            if (text.isBlank()) return
            val row = LinearLayout(context).apply {
                gravity = Gravity.TOP
                setPadding(dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8))
                background = StandardUi.shape(context, fill, 8, true).apply { setStroke(dp(context, 1), stroke) }
            }
            row.addView(ImageView(context).apply {
                setImageResource(icon)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(dp(context, 25), dp(context, 28)).apply { marginEnd = dp(context, 10) })
            val textColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            textColumn.addView(label(context, title, 16f, 700))
            textColumn.addView(label(context, text, 14f).apply {
                setTextColor(context.getColor(R.color.brand_text_secondary))
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(context, 3) })
            row.addView(textColumn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            column.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(context, 6) })
        }
        addInfo(UiLocalizer.ui(if (ru) "Частые ошибки" else "Common mistakes"), localized.avoid, R.drawable.technique_warning_approved, 0xFFFFF9EF.toInt(), 0xFFFFCA85.toInt())
        addInfo(UiLocalizer.ui(if (ru) "Проще" else "Easier"), localized.easier, R.drawable.technique_easier_approved, 0xFFEDF8FF.toInt(), context.getColor(R.color.brand_border))
        // Exercises flagged reviewRequired get an extra notice under the info boxes.
        if (exercise.reviewRequired) column.addView(
            label(
                context,
                UiLocalizer.ui(
                    if (ru) "Описание из расширенного каталога: требует проверки специалистом."
                    else "Extended catalog description: professional review pending.",
                ),
                12f,
            ),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(context, 8) },
        )
        column.addView(label(context, UiLocalizer.ui(if (ru)
            "Повторы и время берите из своего плана. Не выполняйте через боль; при боли или головокружении остановитесь. При травмах и ограничениях согласуйте упражнение со специалистом."
        else
            "Use the repetitions or hold time in your plan. Stop for pain or dizziness. If you have an injury or a health restriction, check suitability with a qualified professional."), 12f
        ).apply {
            setTextColor(context.getColor(R.color.brand_text_secondary))
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(context, 8) })
        if (exercise.source.startsWith("https://")) column.addView(TextView(context).apply {
            text = UiLocalizer.ui(if (ru) "Источник рекомендаций" else "Technique reference")
            textSize = 12f
            includeFontPadding = false
            AppTypography.applyTypeface(this, 400)
            setTextColor(context.getColor(R.color.brand_blue))
            gravity = Gravity.CENTER_VERTICAL
            // A 48dp minimum height gives the link a standard touch target.
            minHeight = dp(context, 48)
            setCompoundDrawablesRelative(
                context.getDrawable(R.drawable.technique_source_approved)!!.apply {
                    setBounds(0, 0, dp(context, 16), dp(context, 16))
                },
                null,
                null,
                null,
            )
            compoundDrawablePadding = dp(context, 8)
            isClickable = true
            isFocusable = true
            setOnClickListener {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(exercise.source)))
                }
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 48)
        ))
        // The note depends on whether a static card exists for this id; without one, the image is
        // a diagram and the text adds that playback speed is not a tempo.
        column.addView(label(context, UiLocalizer.ui(if (ExerciseCardImages.hasStaticCard(context, exercise.id))
            if (ru) "Иллюстрация движения, не персональная проверка техники." else "Movement illustration, not a personal form check."
        else if (ru) "Схема движения, не персональная проверка техники. Скорость ролика не задаёт темп упражнения."
        else "Movement diagram, not a personal form check. Playback speed is not an exercise tempo."), 12f
        ).apply { setTextColor(context.getColor(R.color.brand_text_secondary)) })
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val dialog = Dialog(context, R.style.FitMeDialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(root)
        }
        dialog.window?.let(AppAppearance::install)
        // Set by the tracked styler; if the header has several ImageButtons, the last one visited
        // wins.
        var backControl: ImageButton? = null
        root.addView(ApprovedPageHeader(
            context = context,
            title = UiLocalizer.ui(if (ru) "Техника упражнения" else "Exercise technique"),
            back = dialog::dismiss,
        ).also { header ->
            styleBackButtonTracked(context, header) { backControl = it }
        })
        root.addView(ScrollView(context).apply { addView(column) }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        // Once laid out, route touches on the back button's area to it through the root view.
        root.post {
            // post runs after layout, when the button's bounds and position are real; with no
            // button found, no delegate is installed.
            val touchTarget = backControl ?: return@post
            val topLeftTouchBand = Rect()
            touchTarget.getDrawingRect(topLeftTouchBand)
            // The button's own drawing rect is translated into root coordinates, and the
            // TouchDelegate forwards to the button any touch inside that rect that root handles
            // itself.
            root.offsetDescendantRectToMyCoords(touchTarget, topLeftTouchBand)
            root.touchDelegate = TouchDelegate(topLeftTouchBand, touchTarget)
        }
        // The lifecycle link applies only when the context is a LifecycleOwner; otherwise the
        // animation is not paused on stop and the dialog is not dismissed on destroy.
        val owner = context as? LifecycleOwner
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val lifecycle = object : DefaultLifecycleObserver {
            // onStart resumes only if the user had not paused, so a pause holds across going to
            // the background and back.
            override fun onStart(owner: LifecycleOwner) { if (playing) drawable?.start() }
            override fun onStop(owner: LifecycleOwner) { drawable?.stop() }
            override fun onDestroy(owner: LifecycleOwner) { dialog.dismiss() }
        }
        // Cleanup on any dismissal: cancels a pending load, stops and drops the animation, clears
        // the image and removes the observer, so later lifecycle events no longer drive the closed
        // dialog.
        dialog.setOnDismissListener {
            scope.cancel()
            drawable?.stop()
            image.setImageDrawable(null)
            drawable = null
            owner?.lifecycle?.removeObserver(lifecycle)
        }
        // The observer is added on show and removed on dismiss, so the two are paired. A lifecycle
        // that has already started sends onStart at once, but drawable is still null then, so
        // nothing plays early.
        dialog.setOnShowListener {
            owner?.lifecycle?.addObserver(lifecycle)
            scope.launch {
                // The two squat ids use a bundled drawable, and every other id goes through
                // ExerciseCardImages.load. A null result hides both the image and the button, so
                // no empty 220dp slot remains.
                val loaded = if (exercise.id in setOf("squat", "bodyweight_squat"))
                    context.getDrawable(R.drawable.technique_squat_approved)
                else
                    ExerciseCardImages.load(context, exercise.id)
                if (loaded == null) {
                    playback.visibility = View.GONE
                    image.visibility = View.GONE
                    return@launch
                }
                // For the squat artwork, adjustViewBounds with wrap-content height lets the image
                // height follow its aspect ratio instead of the fixed 220dp.
                if (exercise.id in setOf("squat", "bodyweight_squat")) {
                    image.adjustViewBounds = true
                    image.layoutParams = image.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                }
                image.setImageDrawable(loaded)
                // Only animated drawables enable playback. Static images leave drawable null,
                // keeping the button hidden, and the animated ones loop forever.
                drawable = loaded as? AnimatedImageDrawable
                playback.visibility = if (drawable == null) View.GONE else View.VISIBLE
                drawable?.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                drawable?.start()
            }
        }
        // show fires the show listener, which starts the image load; the window is sized to full
        // screen afterwards.
        dialog.show()
        dialog.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(StandardUi.dialogBackground(context))
        }
    }

    // Like styleBackButton, but also pads header texts and reports the last image button found.
    private fun styleBackButtonTracked(context: Context, view: View, onFound: (ImageButton) -> Unit) {
        // Every TextView in the header, including Button subclasses, gets 48dp start and 12dp end
        // padding.
        if (view is TextView) view.setPaddingRelative(dp(context, 48), 0, dp(context, 12), 0)
        if (view is ImageButton) {
            // onFound runs before restyling for each ImageButton visited, so the caller's variable
            // ends up holding the last one in depth-first order.
            onFound(view)
            view.setImageResource(R.drawable.library_back_approved)
            view.imageTintList = null
            view.rotation = 0f
            view.scaleX = if (AppLanguage.isRtl(context)) -1f else 1f
            view.layoutParams = view.layoutParams.apply {
                width = dp(context, 48)
                height = dp(context, 48)
            }
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            view.setPadding(dp(context, 18), dp(context, 15), dp(context, 18), dp(context, 15))
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                styleBackButtonTracked(context, view.getChildAt(index), onFound)
            }
        }
    }
}
