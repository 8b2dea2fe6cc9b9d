/*
 * Builds the detail screen for one planned workout as a vertical LinearLayout. Children are added
 * top to bottom in code order: an optional identity header, a task heading, and a goal card with
 * target and intensity. Then come one numbered row per exercise step, an optional reason card, an
 * optional nutrition entry, the start button, an optional cancel button and a footnote. Every
 * user-visible string passes through UiLocalizer, and most pass through localize as well. Clicks
 * only invoke the lambdas given to create; the view keeps no state of its own.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.SpannableString
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

object PlannedWorkoutDetailsView {
    /**
     * Set as the tag of the root layout that create returns.
     */
    const val TAG = "planned-workout-details"
    
    /**
     * Only onStart is required; a null onNutrition or onCancel means the matching view is not
     * added at all, and the remaining children close up around the gap.
     */
    fun create(
        context: Context,
        workout: PlannedWorkout,
        onNutrition: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null,
        onStart: () -> Unit
    ): LinearLayout {
        return LinearLayout(context).apply {
            tag = TAG
            orientation = LinearLayout.VERTICAL
            // planIdentity may return null, in which case the layout starts directly with the task
            // heading.
            PlannedWorkoutCardUi.planIdentity(context, workout)?.let {
                addView(
                    it,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
            }

            // The top margin is always converted from dp, while the height is converted only when
            // it is non-negative. Negative layout constants such as WRAP_CONTENT pass through
            // unchanged, so a height of 61 at density 2.0 becomes 122 px.
            fun addWithTop(view: View, top: Int, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT) {
                addView(
                    view,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        if (height >= 0) context.dp(height) else height,
                    ).apply { topMargin = context.dp(top) },
                )
            }

            addWithTop(
                text(
                    context,
                    UiLocalizer.text(context, "Задание"),
                    20f,
                    700,
                ),
                12,
            )

            // The goal card shows the workout target, a 1-pixel divider, and a row with the
            // intensity label and its value.
            val goal = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                minimumHeight = context.dp(108)
                setPadding(context.dp(13), context.dp(14), context.dp(13), context.dp(12))
                background = context.outline(7)
                addView(
                    text(
                        context,
                        UiLocalizer.text(context, "Цель тренировки"),
                        14f,
                        400,
                        0xFF4D527D.toInt(),
                    ),
                )
                addView(
                    text(context, localize(context, workout.target), 17f, 600).apply {
                        setLineSpacing(context.dp(3).toFloat(), 1f)
                        setPadding(0, context.dp(7), 0, context.dp(10))
                    },
                )
                // coerceAtLeast keeps the divider visible on low-density screens, where truncation
                // would turn 1 dp into 0 px (1 × 0.75 → 0).
                addView(
                    View(context).apply {
                        setBackgroundColor(0xFFD8E9F8.toInt())
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        context.dp(1).coerceAtLeast(1),
                    ),
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, context.dp(11), 0, 0)
                        // Zero width with weight 1 lets the label fill the free space, which
                        // pushes the intensity value to the end of the row.
                        addView(
                            text(
                                context,
                                UiLocalizer.text(
                                    context,
                                    "Интенсивность",
                                ),
                                16f,
                                400,
                                0xFF4D527D.toInt(),
                            ),
                            LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f,
                            ),
                        )
                        addView(
                            text(
                                context,
                                localize(context, workout.intensity),
                                16f,
                                700,
                            ),
                        )
                    },
                )
            }
            addWithTop(goal, 5)

            addWithTop(
                text(
                    context,
                    UiLocalizer.text(
                        context,
                        "Упражнения",
                    ),
                    20f,
                    700,
                ),
                14,
            )

            // Steps are shown in the order forWorkout returns them, and the badge number is the
            // one-based position.
            PlanExerciseSteps.forWorkout(workout).forEachIndexed { index, step ->
                val stepNumber = index + 1
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.TOP
                    minimumHeight = context.dp(51)
                    setPadding(context.dp(9), context.dp(5), context.dp(12), context.dp(5))
                    background = context.outline(7)
                    addView(
                        text(context, stepNumber.toString(), 14f, 600, context.getColor(R.color.brand_blue)).apply {
                            gravity = Gravity.CENTER
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(0xFFE8F6FF.toInt())
                            }
                        },
                        LinearLayout.LayoutParams(context.dp(24), context.dp(24)).apply {
                            marginEnd = context.dp(18)
                        },
                    )
                    val prescription = step.prescription
                    // When a guide exists, its copy is taken with the current app language code; a
                    // missing guide stays null and the instruction text is parsed instead.
                    val guide = step.guide?.copy(AppLanguage.currentCode(context))
                    // Splits at the first colon or em dash, eating the whitespace around it, into
                    // at most two parts. For example, "Разминка: 5 мин" gives "Разминка" and "5
                    // мин".
                    val static = Regex("\\s*[:—]\\s*")
                        .split(step.instruction, limit = 2)
                    // Without a separator, the instruction may still end with a duration such as "5 мин".
                    val legacy = if (static.size == 1) {
                        // The whole trimmed instruction must match: a shortest leading title,
                        // whitespace, then a number or a range joined by a hyphen or en dash, and
                        // a minute or second unit in any of the listed forms, with an optional
                        // final period. For example, "Бег 10-15 минут." yields "Бег" and "10-15
                        // минут".
                        Regex(
                            "^(.+?)\\s+(\\d+(?:[–-]\\d+)?\\s*" +
                                "(?:мин(?:ут(?:а|ы)?)?|сек(?:унд(?:а|ы)?)?))\\.?$",
                            RegexOption.IGNORE_CASE,
                        ).matchEntire(step.instruction.trim())
                    } else {
                        null
                    }
                    // The title comes from the guide title if there is one, otherwise from the
                    // text before the separator. If that is blank, the full instruction is used;
                    // when there is no guide title and the duration pattern matched, the part
                    // before the duration replaces both.
                    val title = localize(context, guide?.title ?: static.firstOrNull().orEmpty())
                        .ifBlank { localize(context, step.instruction) }
                        .let { value ->
                            if (guide?.title == null && legacy != null) {
                                localize(context, legacy.groupValues[1])
                            } else {
                                value
                            }
                        }
                    // Subtitle sources in priority order are the structured prescription, then the
                    // text after the separator, then the duration caught by the pattern. An empty
                    // result means no subtitle view is added below the title.
                    val subtitle = when {
                        prescription != null -> prescriptionText(context, prescription)
                        static.size > 1 -> localize(context, static[1])
                        legacy != null -> localize(context, legacy.groupValues[2])
                        else -> ""
                    }
                    val textColumn = LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(
                            text(context, title, 16f, 700),
                        )
                        if (subtitle.isNotBlank()) {
                            addView(
                                text(context, subtitle, 14f, 400, 0xFF4D527D.toInt()).apply {
                                    setPadding(0, context.dp(5), 0, 0)
                                },
                            )
                        }
                    }
                    addView(
                        textColumn,
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ),
                    )
                }
                addWithTop(row, 6)
            }

            // The explanation card is added only for a non-blank reason, so whitespace-only
            // reasons produce nothing.
            if (workout.reason.isNotBlank()) {
                val explanation = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(context.dp(13), context.dp(13), context.dp(13), context.dp(13))
                    background = GradientDrawable().apply {
                        setColor(0xFFE9F8F7.toInt())
                        cornerRadius = context.dp(7).toFloat()
                    }
                    addView(
                        text(
                            context,
                            UiLocalizer.text(
                                context,
                                "Почему эта тренировка",
                            ),
                            18f,
                            700,
                            0xFF009BA6.toInt(),
                        ),
                    )
                    addView(
                        text(context, localize(context, workout.reason), 15f, 400).apply {
                            setPadding(0, context.dp(7), 0, 0)
                            setLineSpacing(context.dp(2).toFloat(), 1f)
                        },
                    )
                }
                addWithTop(explanation, 9)
            }

            // The header is shown collapsed at a fixed 48 dp height, and tapping it calls the
            // nutrition callback.
            onNutrition?.let { openNutrition ->
                addWithTop(
                    WorkoutDisclosureHeader(
                        context = context,
                        iconRes = R.drawable.ic_detail_meal_approved,
                        title = UiLocalizer.text(
                            context,
                            "Питание к тренировке",
                        ),
                        metrics = WorkoutDisclosureHeader.MEAL_METRICS,
                    ).apply {
                        background = context.getDrawable(R.drawable.bg_training_calendar)
                        setExpanded(false)
                        setOnClickListener { openNutrition() }
                    },
                    top = 10,
                    height = 48,
                )
            }

            val start = TextView(context).apply {
                val label = UiLocalizer.text(context, "Начать тренировку")
                textSize = 16.5f
                includeFontPadding = false
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                typeface = AppTypography.typeface(context, 600)
                // The 6 dp top and bottom insets make the visible gradient 12 dp shorter than the
                // view, so a 61 dp button paints a 49 dp pill.
                background = InsetDrawable(
                    GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(0xFF087BFA.toInt(), 0xFF168DF9.toInt()),
                    ).apply { cornerRadius = context.dp(9).toFloat() },
                    0,
                    context.dp(6),
                    0,
                    context.dp(6),
                )
                // The icon gets explicit 26 dp bounds because a span needs sized bounds to measure
                // and draw the drawable.
                val icon = context.getDrawable(R.drawable.ic_training_play)
                    ?.mutate()
                    ?.apply {
                        setBounds(0, 0, context.dp(26), context.dp(26))
                    }
                // The two leading spaces are deliberate: the span replaces the first character
                // with the icon and the second acts as a gap before the label. If the drawable is
                // missing, the text just starts with two spaces.
                text = SpannableString("  $label").apply {
                    if (icon != null) {
                        setSpan(
                            CenteredIconSpan(icon),
                            0,
                            1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                    }
                }
                isClickable = true
                isFocusable = true
                // Set to the plain label so screen readers do not announce the spacing characters.
                contentDescription = UiLocalizer.text(
                    context,
                    "Начать тренировку",
                )
                setOnClickListener { onStart() }
                StandardUi.button(this)
            }
            // The button view is 61 dp tall, which includes the transparent inset band around the
            // drawn pill.
            addWithTop(start, 12, 61)
            onCancel?.let { cancel ->
                addWithTop(
                    TextView(context).apply {
                        text = UiLocalizer.ui("Отменить продолжение")
                        setTextSize(16.5f)
                        StandardUi.outlinedButton(this)
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { cancel() }
                    },
                    8,
                    61,
                )
            }
            // This centered footnote is always added last, below any optional buttons.
            addWithTop(
                text(
                    context,
                    UiLocalizer.text(
                        context,
                        "Задание и этапы берутся из плана без изменений.",
                    ),
                    12f,
                    400,
                    0xFF4D527D.toInt(),
                ).apply {
                    gravity = Gravity.CENTER
                },
                15,
            )
        }
    }

    /**
     * The text is first resolved through UiLocalizer; when the context is a MainActivity, that
     * result is also passed through its internal-term localization. Any other context gets the
     * UiLocalizer result unchanged.
     */
    private fun localize(context: Context, value: String): String {
        val text = UiLocalizer.text(context, value)
        return if (context is MainActivity) context.localizeInternalTerms(text) else text
    }

    /**
     * A duration takes precedence over reps. Whole minutes are shown in minutes and anything else
     * in seconds, so 120 gives "2 мин" and 90 gives "90 сек". Without a duration, reps of 8 to 12
     * give "8–12" and equal bounds give a single number. More than one set prefixes the count, as
     * in "3 × 8–12".
     */
    private fun prescriptionText(
        context: Context,
        value: ExercisePrescription,
    ): String {
        val base = value.durationSeconds?.let { seconds ->
            if (seconds % 60 == 0) {
                "${seconds / 60} ${UiLocalizer.text(context, "мин")}"
            } else {
                "$seconds ${UiLocalizer.text(context, "сек")}"
            }
        } ?: if (value.repsMin == value.repsMax) {
            "${value.repsMin}"
        } else {
            "${value.repsMin}–${value.repsMax}"
        }
        return if (value.sets > 1) "${value.sets} × $base" else base
    }

    /**
     * This is the shared white card background with a light blue stroke of at least 1 px and a
     * corner radius given in dp.
     */
    private fun Context.outline(radiusDp: Int) = GradientDrawable().apply {
        setColor(Color.WHITE)
        setStroke(dp(1).coerceAtLeast(1), 0xFF8FCBFF.toInt())
        cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * The weight is forwarded to AppTypography for the typeface, and font padding is disabled so
     * the paddings above set the actual spacing.
     */
    private fun text(
        context: Context,
        value: CharSequence,
        size: Float,
        weight: Int = 400,
        color: Int = context.getColor(R.color.brand_ink),
    ) = TextView(context).apply {
        text = value
        textSize = size
        includeFontPadding = false
        setTextColor(color)
        typeface = AppTypography.typeface(context, weight)
    }

    /**
     * The conversion truncates toward zero, so 13 dp at density 2.625 becomes 34 px rather than
     * 34.125.
     */
    private fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
