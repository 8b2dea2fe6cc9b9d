/*
 * Builds a compact workout card with two parts. The first is a rounded header holding a sport
 * image on the right, a white-to-transparent scrim, and a text column with a status line, the
 * title, optional sources and up to four metrics. Below it sits a full-width primary button. All
 * views are created and styled once in init. After that, a layout listener fixes the text column's
 * width to a share of the header width. Views registered through addAction are kept in
 * menuActions, which feeds both a popup opened from one overflow button and the row built by
 * detailActions. Clicks on these buttons are forwarded to the card itself or to the registered
 * action views.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.text.LineBreaker
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.util.LayoutDirection
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.widget.TextViewCompat

/**
 * The title TextView comes from the caller and is restyled and added into the text column here. It
 * must not already have a parent, because ViewGroup.addView throws for a child that has one.
 * planned switches sizes, paddings, labels and icons between the planned and completed variants.
 * sources is shown only for completed workouts.
 */
class CompactWorkoutHeader(
    context: Context,
    sport: String,
    val title: TextView,
    metrics: String,
    planned: Boolean = false,
    time: String = "",
    sources: String = ""
) : LinearLayout(context) {
    /**
     * Holds the overflow button that addAction creates. It starts GONE and nothing here makes it
     * visible, so a caller must change its visibility for the button to appear.
     */
    val actions = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.TOP
        visibility = GONE
    }
    val primaryAction = Button(context)
    /**
     * Every view passed to addAction, in call order, DELETE actions included. It is read afresh
     * each time the popup opens or detailActions runs.
     */
    private val menuActions = mutableListOf<View>()
    /**
     * True only for a completed strength workout. It selects the 115 dp header height and the
     * narrower 40 dp action column.
     */
    val usesApprovedCompletedStrengthHero = SportTypeCatalog.kind(sport) == SportTypeCatalog.Kind.STRENGTH && !planned

    init {
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        minimumWidth = 0
        orientation = VERTICAL
        gravity = Gravity.TOP
        setPadding(dp(2), dp(2), dp(2), dp(2))
        background = StandardUi.shape(
            context,
            context.getColor(R.color.brand_surface),
            10,
            !planned
        )

        val header = FrameLayout(context).apply {
            // Minimum height is 115 dp for a completed strength workout, 110 when planned and 108
            // otherwise. The image below uses the same value, so it spans the header height.
            minimumHeight = dp(if (usesApprovedCompletedStrengthHero) 115 else if (planned) 110 else 108)
            background = StandardUi.shape(context, Color.WHITE, 9)
            // Clips the image and scrim to the rounded outline of the white background.
            clipToOutline = true
        }

        val image = ActivityHeaderImages.view(context, sport).also(ActivityHeaderImages::fitRight)
        header.addView(
            image,
            FrameLayout.LayoutParams(
                MATCH_PARENT,
                dp(if (usesApprovedCompletedStrengthHero) 115 else if (planned) 110 else 108),
                Gravity.END or Gravity.CENTER_VERTICAL
            )
        )

        val scrim = View(context).apply {
            // The nine stops are evenly spaced. The left quarter is pure white, then it fades
            // through mostly and barely opaque white to fully transparent at about five eighths of
            // the width. Text on the left stays on white while the image on the right shows
            // through.
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE,
                    0xE8FFFFFF.toInt(),
                    0x78FFFFFF.toInt(),
                    0x00FFFFFF,
                    0x00FFFFFF,
                    0x00FFFFFF,
                    0x00FFFFFF
                )
            )
        }
        header.addView(scrim, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val textColumn = LinearLayout(context).apply {
            orientation = VERTICAL
            minimumWidth = 0
            setPadding(dp(10), dp(if (planned) 8 else 10), dp(8), dp(if (planned) 8 else 10))

            // Blank parts are dropped before joining. An empty time gives only the status label,
            // while a time of "07:30" gives "07:30 • " followed by the label.
            val subtitle = listOf(
                time,
                UiLocalizer.text(context, UiLocalizer.ui(if (planned) "По плану" else "Выполнено"))
            )
                .filter { it.isNotBlank() }
                .joinToString(" • ")
            val timeView = BannerTextView(context).apply {
                text = subtitle
                if (!planned) {
                    val icon = context.getDrawable(R.drawable.ic_training_completed)!!.mutate()
                    icon.setBounds(0, 0, dp(16), dp(16))
                    // The text starts with two spaces. The span replaces the first with the icon
                    // and the second stays as a gap before the text.
                    text = SpannableString("  $subtitle").apply {
                        setSpan(CenteredIconSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                textSize = 14f
                AppTypography.applyTypeface(this, 700)
                setTextColor(0xFF008995.toInt())
                includeFontPadding = false
                gravity = Gravity.CENTER_VERTICAL
            }
            addView(
                timeView,
                LayoutParams(MATCH_PARENT, dp(if (planned) 22 else 24))
            )

            title.background = null
            title.setPadding(0, 0, 0, dp(if (planned) 4 else 6))
            title.includeFontPadding = false
            title.setTextColor(context.getColor(R.color.brand_ink))
            // Auto-size is switched off so the fixed textSize below applies. Together with the
            // next lines, this lets the title wrap to at most two lines and end with an ellipsis.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(title, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
            title.isSingleLine = false
            title.maxLines = 2
            title.ellipsize = TextUtils.TruncateAt.END
            title.setHorizontallyScrolling(false)
            title.minimumWidth = 0
            title.textSize = if (planned) 21f else 20f
            AppTypography.applyTypeface(title, 700)
            title.breakStrategy = LineBreaker.BREAK_STRATEGY_SIMPLE
            BannerTextView.attachHalo(title)
            addView(
                title,
                LayoutParams(
                    MATCH_PARENT,
                    WRAP_CONTENT
                )
            )

            if (!planned && sources.isNotBlank()) {
                val sourcesView = BannerTextView(context).apply {
                    text = sources
                    includeFontPadding = false
                    textSize = 12f
                    AppTypography.applyTypeface(this, 400)
                    setTextColor(context.getColor(R.color.brand_text_secondary))
                    contentDescription = "${UiLocalizer.text(context, "Источники данных")}: $sources"
                }
                addView(
                    sourcesView,
                    LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        bottomMargin = dp(4)
                    }
                )
            }

            // Blank lines are skipped and the rest are paired into rows of two. Only the first two
            // rows are kept, so at most four metrics show. For example, five lines give rows [1,2]
            // and [3,4], and the fifth is dropped.
            metrics
                .lineSequence()
                .filter { it.isNotBlank() }
                .toList()
                .chunked(2)
                .take(2)
                .forEach { pair ->
                    val row = WorkoutMetricRow(context).apply {
                        setPadding(0, dp(if (planned) 1 else 2), 0, dp(if (planned) 1 else 2))
                        pair.forEach { item ->
                            val iconRes = when {
                                item.startsWith("Расстояние:") || item.startsWith("Distance:") ->
                                    R.drawable.ic_training_distance
                                item.startsWith("Длительность:") || item.startsWith("Duration:") || item.endsWith(" мин") ->
                                    R.drawable.ic_training_time
                                item.contains("темп:", ignoreCase = true) ||
                                    item.contains("pace:", ignoreCase = true) ||
                                    item.contains("скорость:", ignoreCase = true) ||
                                    item.contains("speed:", ignoreCase = true) ->
                                    R.drawable.ic_training_pace
                                item.contains("пульс:", ignoreCase = true) || item.contains("heart rate:", ignoreCase = true) ->
                                    R.drawable.ic_training_heart
                                item.contains("упражнен", ignoreCase = true) || item.contains("exercise", ignoreCase = true) ->
                                    R.drawable.ic_training_exercises_approved
                                else -> null
                            }
                            val metricView = BannerTextView(context).apply {
                                // Prefixes are stripped or shortened for the compact row. "Средний
                                // темп: 5:30" becomes "Темп: 5:30", and "Average pace: 5:30" loses
                                // "Average " to become "pace: 5:30".
                                text = item
                                    .replace("Расстояние: ", "")
                                    .replace("Длительность: ", "")
                                    .replace("Duration: ", "")
                                    .replace("Средний темп: ", "Темп: ")
                                    .replace("Средний пульс: ", "Пульс: ")
                                    .replace("Средняя скорость: ", "Скорость: ")
                                    .replace("Average ", "")
                                    .replace("Distance: ", "")
                                textSize = if (planned) 14f else 12f
                                isSingleLine = true
                                ellipsize = TextUtils.TruncateAt.END
                                includeFontPadding = false
                                gravity = Gravity.CENTER_VERTICAL
                                setTextColor(0xFF4D527D.toInt())
                                if (iconRes != null) {
                                    // The exercises icon keeps its own colours in a wide 25x16 dp
                                    // box. Every other icon is tinted to the metric text colour
                                    // and drawn square, at 20 dp when planned and 18 dp when
                                    // completed.
                                    val presentationIcon = iconRes == R.drawable.ic_training_exercises_approved
                                    // mutate() gives this drawable its own state, so the tint and
                                    // bounds set here do not carry over to other users of the same
                                    // resource.
                                    val icon = context.getDrawable(iconRes)!!.mutate()
                                    if (!presentationIcon) {
                                        icon.setTint(AppAppearance.readableColor(context, 0xFF4D527D.toInt()))
                                    }
                                    icon.setBounds(
                                        0,
                                        0,
                                        dp(if (presentationIcon) 25 else if (planned) 20 else 18),
                                        dp(if (presentationIcon) 16 else if (planned) 20 else 18)
                                    )
                                    setCompoundDrawablesRelative(icon, null, null, null)
                                    compoundDrawablePadding = dp(4)
                                }
                            }
                            addView(metricView)
                        }
                    }
                    addView(row, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }
        }
        header.addView(textColumn, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Keep the text column to a share of the header width so the sport image stays visible
        header.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            val width = right - left
            // Runs on the first layout, when the old width is 0, and whenever the width changes.
            // It also runs while the column still has MATCH_PARENT or WRAP_CONTENT, which are
            // negative. Once a fixed width is set and the header width is unchanged, it does
            // nothing, so the relayout caused by setting layoutParams does not repeat. Example: a
            // 1000 px header gives a 760 px column when completed and 720 px when planned.
            if (width > 0 && (width != oldRight - oldLeft || textColumn.layoutParams.width < 0)) {
                textColumn.layoutParams = textColumn.layoutParams.apply {
                    this.width = (width * if (planned) 0.72f else 0.76f).toInt()
                }
            }
        }
        // Added after the text column, so it is drawn above it in the top-end corner.
        header.addView(
            actions,
            FrameLayout.LayoutParams(dp(if (usesApprovedCompletedStrengthHero) 40 else 48), WRAP_CONTENT, Gravity.TOP or Gravity.END)
        )
        addView(header, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        primaryAction.apply {
            text = UiLocalizer.text(
                context,
                if (planned) UiLocalizer.ui("Начать тренировку") else "Результаты и разбор"
            )
            isAllCaps = false
            textSize = 15f
            includeFontPadding = false
            letterSpacing = 0f
            isSingleLine = true
            setLineSpacing(0f, 1f)
            // The localized label is read before the text is replaced by the icon-span version.
            val label = text.toString()
            val icon = context.getDrawable(
                if (planned) R.drawable.ic_training_play else R.drawable.ic_training_results
            )!!.mutate().apply {
                setBounds(0, 0, dp(18), dp(18))
            }
            text = SpannableString("  $label").apply {
                setSpan(CenteredIconSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            backgroundTintList = null
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFF0075FF.toInt(), 0xFF009AFF.toInt())
            ).apply { cornerRadius = dp(9).toFloat() }
            setPadding(dp(8), 0, dp(8), 0)
            minimumHeight = 0
            minHeight = 0
            // Forwards to the card's own click handling, so a listener set on the
            // CompactWorkoutHeader also handles this button.
            setOnClickListener { this@CompactWorkoutHeader.performClick() }
        }
        addView(primaryAction, LayoutParams(MATCH_PARENT, dp(36)).apply { topMargin = dp(2) })
        // Walks the whole finished tree. primaryAction is set to 600 afterwards, because the walk
        // leaves it at 400 or 700.
        applyTypefaceTo(this)
        AppTypography.applyTypeface(primaryAction, 600)
    }

    /**
     * Truncates toward zero. At density 2.75, dp(10) is 27 px, not 28.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun applyTypefaceTo(view: View) {
        if (view is TextView) {
            val weight = if (view === title) {
                700
            } else {
                // Weight is re-derived from the view's current typeface. A weight set earlier
                // survives only if that typeface reports bold; otherwise the view falls back to
                // 400.
                if (view.typeface?.isBold == true) 700 else 400
            }
            AppTypography.applyTypeface(view, weight)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) applyTypefaceTo(view.getChildAt(index))
        }
    }

    /**
     * Builds a new horizontal row on every call from the actions registered so far, leaving out
     * DELETE. Views that are not ActionButton have no kind, so they take the fallback label and
     * icon.
     */
    fun detailActions(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        menuActions
            .filter { (it as? WorkoutHeaderAction.ActionButton)?.kind != WorkoutHeaderAction.Kind.DELETE }
            .forEach { action ->
                addView(
                    Button(context).apply {
                        val kind = (action as? WorkoutHeaderAction.ActionButton)?.kind
                        val label = when (kind) {
                            WorkoutHeaderAction.Kind.RENAME -> "Название"
                            WorkoutHeaderAction.Kind.COMMENT -> "Комментарий"
                            else -> "Оценка"
                        }
                        text = UiLocalizer.text(context, label)
                        isAllCaps = false
                        textSize = 10f
                        includeFontPadding = false
                        gravity = Gravity.CENTER
                        setPadding(dp(3), 0, dp(3), 0)
                        typeface = AppTypography.typeface(context, 400)
                        setTextColor(0xFF0075FF.toInt())
                        backgroundTintList = null
                        background = context.getDrawable(R.drawable.bg_training_calendar)
                        val iconRes = when (kind) {
                            WorkoutHeaderAction.Kind.RENAME -> R.drawable.ic_detail_edit
                            WorkoutHeaderAction.Kind.COMMENT -> R.drawable.ic_detail_comment
                            else -> R.drawable.ic_plan_adjust
                        }
                        val icon = context.getDrawable(iconRes)!!.mutate().apply {
                            setBounds(0, 0, dp(16), dp(16))
                        }
                        val iconText = text.toString()
                        text = SpannableString("  $iconText").apply {
                            setSpan(CenteredIconSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        letterSpacing = 0f
                        isSingleLine = true
                        // Clicking passes through to the registered action view, whose own
                        // listener does the work.
                        setOnClickListener { action.performClick() }
                    },
                    LayoutParams(0, dp(30), 1f).apply {
                        setMargins(dp(2), dp(2), dp(2), dp(3))
                    }
                )
            }
    }

    fun addAction(view: View) {
        menuActions += view
        // Only the first call creates the overflow button. Later calls just extend menuActions,
        // which the button's click handler reads when it runs.
        if (actions.childCount != 0) return
        actions.addView(
            ImageButton(context).apply {
                setImageResource(R.drawable.ic_more_actions)
                setPadding(dp(12), dp(12), dp(12), dp(12))
                scaleType = ImageView.ScaleType.FIT_CENTER
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.brand_ink))
                background = null
                contentDescription = UiLocalizer.ui("Действия с тренировкой")
                setOnClickListener {
                    // The menu and popup are rebuilt on every click, so actions added after the
                    // first call still appear. Layout direction is forced left-to-right, so the
                    // icon order does not flip in right-to-left locales.
                    val menu = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        layoutDirection = LayoutDirection.LTR
                        setPadding(dp(8), dp(8), dp(8), dp(8))
                        setBackgroundColor(context.getColor(R.color.brand_surface))
                    }
                    // The true argument makes the popup focusable, so it takes focus while shown.
                    val popup = PopupWindow(menu, WRAP_CONTENT, WRAP_CONTENT, true).apply {
                        setBackgroundDrawable(ColorDrawable(context.getColor(R.color.brand_surface)))
                        elevation = dp(8).toFloat()
                    }
                    menuActions
                        .sortedBy { (it as? WorkoutHeaderAction.ActionButton)?.kind == WorkoutHeaderAction.Kind.DELETE }
                        .forEach { source ->
                        menu.addView(
                            ImageButton(context).apply {
                                // Only ImageView sources lend their drawable. Any other view
                                // yields a button with no image but the same description and
                                // tooltip.
                                setImageDrawable((source as? ImageView)?.drawable)
                                imageTintList = ColorStateList.valueOf(context.getColor(R.color.brand_tabs_surface))
                                background = null
                                contentDescription = source.contentDescription
                                tooltipText = source.contentDescription
                                setOnClickListener {
                                    // The popup is dismissed first, then the click is passed on to
                                    // the registered source view.
                                    popup.dismiss()
                                    source.performClick()
                                }
                            },
                            LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(8) }
                        )
                    }
                    popup.showAsDropDown(this)
                }
            },
            LinearLayout.LayoutParams(dp(48), dp(48))
        )
    }

}
