/*
 * Builds the period summary block inside the given vertical host: a heading, then four metric
 * cards laid out as two rows of two. Each card stacks right-aligned artwork, a left-to-right fade
 * over it and a text column. After layout, the value text moves its unit onto a second line if the
 * value wraps. The host is emptied first, so render can be called again for each new
 * MonthlyStatistic, and the annual flag only swaps which artwork set is used.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ru.selmevo.healthconnectinspector.sync.MonthlyStatistic

internal object StatisticsHighlights {
    fun render(host: android.widget.LinearLayout, total: MonthlyStatistic, annual: Boolean = false) {
        val context = host.context
        // Uses the default locale, at most one fraction digit and no grouping, so 1234.56 km
        // prints as 1234.6 with the locale's decimal separator.
        val numberFormat = java.text.NumberFormat.getNumberInstance().apply {
            maximumFractionDigits = 1; isGroupingUsed = false
        }
        val surfaceColor = context.getColor(R.color.brand_surface)

        // Clears earlier output so that repeated calls replace the cards instead of adding more.
        host.removeAllViews()
        host.addView(label(context, tr(context, "За выбранный период"), 20f))

        // Each entry holds a title, a display value and artwork, and a missing average heart rate
        // shows a dash. Order matters, because the fourth entry is matched by its position further
        // down.
        val cards = listOf(
            Triple(
                "Тренировки",
                total.workoutCount.toString(),
                if (annual) R.drawable.annual_art_workouts else R.drawable.statistics_art_workouts
            ),
            Triple(
                "Дистанция",
                "${numberFormat.format(total.distanceKm)} ${tr(context, "км")}",
                if (annual) R.drawable.annual_art_distance else R.drawable.statistics_art_distance
            ),
            Triple(
                "Время",
                "${numberFormat.format(total.durationHours)} ${tr(context, "ч")}",
                if (annual) R.drawable.annual_art_time else R.drawable.statistics_art_time
            ),
            Triple(
                "Средний пульс",
                total.averageHeartRate?.toString() ?: "—",
                if (annual) R.drawable.annual_art_pulse else R.drawable.statistics_art_pulse
            )
        )

        cards.chunked(2).forEachIndexed { rowIndex, row ->
            val linearRow = android.widget.LinearLayout(context)
            // Without this, the row would line the cards up by their text baselines, which could
            // shift them vertically.
            linearRow.isBaselineAligned = false
            row.forEachIndexed { columnIndex, (title, value, icon) ->
                val card = FrameLayout(context).apply {
                    minimumHeight = dp(context, 104)
                    background = StandardUi.shape(context, surfaceColor, 8, true)
                    clipToOutline = true
                    foreground = StandardUi.shape(context, Color.TRANSPARENT, 8, true)
                }
                val art = ImageView(context).apply {
                    setImageResource(icon)
                    scaleType = ImageView.ScaleType.FIT_END
                }
                card.addView(art, FrameLayout.LayoutParams(
                    dp(context, 110),
                    dp(context, 90),
                    Gravity.END or Gravity.BOTTOM
                ))
                // Fades the artwork into the card background from the left.
                val mask = View(context)
                // Zeroes the alpha byte and keeps the RGB, so a surface of 0xFFF5F5F5 gives
                // 0x00F5F5F5. The middle stop puts alpha 0xCC back, about 80% opaque. Because the
                // mask is added after the art and before the text, it sits between them.
                val transparent = surfaceColor and 0x00FFFFFF
                mask.background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(surfaceColor, transparent or 0xCC000000.toInt(), transparent)
                )
                card.addView(mask, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                val content = android.widget.LinearLayout(context).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    setPadding(dp(context, 12), dp(context, 10), dp(context, 8), dp(context, 8))
                }
                content.addView(label(context, tr(context, title), 16f))
                val valueText = label(context, value, 29f)
                content.addView(
                    valueText,
                    android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 5) }
                )
                // Moves the unit to its own line when the value does not fit.
                valueText.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    if (
                        valueText.lineCount > 1 &&
                        title != "Средний пульс" &&
                        valueText.text.toString() == value
                    ) {
                        // The checks above split only while the text still equals the original
                        // value, so later layouts leave a split text alone. Splitting at the last
                        // space turns "1234.6 км" into "1234.6" over "км", and a value with no
                        // space, or a space only at index 0, is left unchanged.
                        val splitAt = value.lastIndexOf(' ')
                        if (splitAt > 0) {
                            valueText.text =
                                value.substring(0, splitAt) + "\n" + value.substring(splitAt + 1)
                        }
                    }
                }
                // Row 1, column 1 is the fourth card, the heart-rate one. Its unit is not part of
                // the value, so it goes on a separate, smaller line.
                if (rowIndex == 1 && columnIndex == 1) {
                    content.addView(
                        label(context, tr(context, "уд/мин"), 14f).also {
                            AppTypography.applyTypeface(it, 400)
                        }
                    )
                }
                card.addView(content, FrameLayout.LayoutParams(-1, -2))
                linearRow.addView(
                    card,
                    android.widget.LinearLayout.LayoutParams(0, -1, 1f).apply {
                        if (columnIndex == 0) marginEnd = dp(context, 6)
                    }
                )
            }
            host.addView(
                linearRow,
                android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) }
            )
        }
    }
    /**
     * Converts dp to pixels rounded to the nearest pixel, so 6dp at density 2.625 is 15.75 + 0.5,
     * which truncates to 16.
     */
    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
    private fun tr(context: Context, value: String): String = UiLocalizer.text(context, value)
    /**
     * Shared style for the heading, titles and values. Turning includeFontPadding off keeps the
     * text box tight to the glyphs.
     */
    private fun label(context: Context, text: String, size: Float): TextView = TextView(context).apply {
        this.text = text; textSize = size; includeFontPadding = false
        setTextColor(context.getColor(R.color.brand_ink)); AppTypography.applyTypeface(this, 700)
    }
}
