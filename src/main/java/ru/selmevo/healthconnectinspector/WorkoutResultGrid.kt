/*
 * Builds a vertical Android layout that shows labelled workout results as a two-column grid of
 * tiles under a localized heading. The labels drive the whole layout: start-time entries are
 * dropped, the rest are sorted by a keyword rank and paired into rows, and each tile gets an icon
 * chosen by matching keywords. Labels and values are passed through UiLocalizer before display.
 * All sizes are given in dp and converted with the display density. The caller attaches the
 * returned layout to its own view hierarchy.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal object WorkoutResultGrid {
    /**
     * Items are (label, value) pairs. The label alone decides the filtering, the order and the
     * icon, and the value is only displayed.
     */
    fun create(
        context: Context,
        items: List<Pair<String, String>>,
        heading: String = "Результаты",
    ): LinearLayout {
        // Multiplies by the display density and truncates toward zero, so at density 2.75 dp(3)
        // gives 8.25, which becomes 8 pixels.
        fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
        // Icon for a result, picked by keywords in its label.
        fun icon(label: String): Int? = when {
            label.contains("дистан", true) || label.contains("расстоя", true) -> R.drawable.ic_training_distance
            label.contains("время", true) || label.contains("длитель", true) -> R.drawable.ic_detail_stopwatch
            label.contains("упраж", true) -> R.drawable.ic_training_exercises_approved
            // The when takes its first matching branch. This check comes before the plain pulse
            // case, so a label with both pulse and max keywords gets ic_detail_pulse instead of
            // ic_training_heart.
            label.contains("пульс", true) && label.contains("макс", true) -> R.drawable.ic_detail_pulse
            label.contains("калор", true) -> R.drawable.ic_detail_flame
            label.contains("пульс", true) -> R.drawable.ic_training_heart
            label.contains("темп", true) || label.contains("скорост", true) -> R.drawable.ic_detail_speed
            label.contains("высот", true) -> R.drawable.ic_detail_elevation
            label.contains("шаг", true) -> R.drawable.ic_detail_steps
            else -> null
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // With no items, the layout is returned with no heading. If every item is removed as a
            // start entry below, the heading is still added but no rows follow it.
            if (items.isEmpty()) return@apply
            addView(
                TextView(context).apply {
                    text = UiLocalizer.text(context, heading)
                    textSize = 20f
                    AppTypography.applyTypeface(this, 700)
                    setTextColor(context.getColor(R.color.brand_ink))
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(3) },
            )
            // Display order of a result, picked by keywords in its label.
            fun rank(label: String) = when {
                label.contains("дистан", true) || label.contains("расстоя", true) -> 0
                label.contains("время", true) || label.contains("длитель", true) -> 1
                label.contains("упраж", true) || label.contains("темп", true) || label.contains("скорост", true) -> 2
                // Average pulse (3) sorts before other pulse labels (4). Labels that match
                // nothing, such as calories, get 5, which places them between pulse and elevation.
                // For example, distance, calories, average pulse and steps rank 0, 5, 3 and 7.
                label.contains("средн", true) && label.contains("пульс", true) -> 3
                label.contains("пульс", true) -> 4
                label.contains("высот", true) -> 6
                label.contains("шаг", true) -> 7
                else -> 5
            }
            // Start time entries are left out of the grid.
            items.filterNot {
                // sortedBy is stable, so items with equal ranks keep their input order. chunked(2)
                // then forms the rows, so five items give rows of 2, 2 and 1.
                it.first.contains("начал", true) || it.first.contains("старт", true)
            }.sortedBy { rank(it.first) }.chunked(2).forEach { row ->
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        row.forEachIndexed { index, (label, value) ->
                            addView(
                                LinearLayout(context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER_VERTICAL
                                    setPadding(dp(6), dp(4), dp(6), dp(4))
                                    background = context.getDrawable(R.drawable.bg_training_calendar)
                                    minimumHeight = dp(48)
                                    // A label with no matching keyword gets no icon view, so its
                                    // text column fills the whole tile.
                                    icon(label)?.let { resource ->
                                        addView(
                                            ImageView(context).apply {
                                                setImageResource(resource)
                                                setImageTintList(ColorStateList.valueOf(0xFF0075FF.toInt()))
                                                // The approved-exercise drawable keeps its own
                                                // colours because its tint is cleared. Its padding
                                                // is narrower and taller: inside the 30dp box it
                                                // gets 24×16 dp of content, against 18×18 for the
                                                // other icons.
                                                val approvedExerciseIcon = resource == R.drawable.ic_training_exercises_approved
                                                imageTintList = if (approvedExerciseIcon) {
                                                    null
                                                } else {
                                                    ColorStateList.valueOf(0xFF0075FF.toInt())
                                                }
                                                setPadding(
                                                    dp(if (approvedExerciseIcon) 3 else 6),
                                                    dp(if (approvedExerciseIcon) 7 else 6),
                                                    dp(if (approvedExerciseIcon) 3 else 6),
                                                    dp(if (approvedExerciseIcon) 7 else 6),
                                                )
                                                background = GradientDrawable().apply {
                                                    shape = GradientDrawable.OVAL
                                                    setColor(0xFFE6F3FF.toInt())
                                                }
                                                // The icon is hidden from accessibility services, so
                                                // screen readers announce only the label and value
                                                // texts.
                                                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                                            },
                                            LinearLayout.LayoutParams(dp(30), dp(30)).apply { marginEnd = dp(9) },
                                        )
                                    }
                                    // A zero width with weight 1 lets the text column take
                                    // whatever width remains after the icon and its 9dp end
                                    // margin.
                                    addView(
                                        LinearLayout(context).apply {
                                            orientation = LinearLayout.VERTICAL
                                            addView(TextView(context).apply {
                                                text = UiLocalizer.text(context, label)
                                                textSize = 11f
                                                typeface = AppTypography.typeface(
                                                    context,
                                                    400,
                                                )
                                                setTextColor(0xFF4D527D.toInt())
                                                // Font padding is turned off on both texts so the
                                                // label and the value stack tightly. The only gap
                                                // between them is the value's 2dp top padding.
                                                includeFontPadding = false
                                            })
                                            addView(TextView(context).apply {
                                                // If uiText returns null, the raw value string is
                                                // shown unchanged.
                                                text = UiLocalizer.uiText(context, value) ?: value
                                                textSize = 17f
                                                typeface = AppTypography.typeface(
                                                    context,
                                                    700,
                                                )
                                                includeFontPadding = false
                                                setTextColor(context.getColor(R.color.brand_ink))
                                                setPadding(0, dp(2), 0, 0)
                                            })
                                        },
                                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                                    )
                                },
                                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                                    // Only the first cell of a two-cell row gets the 5dp gap. A
                                    // lone last cell has weight 1 on its own and spans the full
                                    // row width.
                                    if (index == 0 && row.size > 1) marginEnd = dp(5)
                                }
                            )
                        }
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { bottomMargin = dp(3) },
                )
            }
        }
    }
}
