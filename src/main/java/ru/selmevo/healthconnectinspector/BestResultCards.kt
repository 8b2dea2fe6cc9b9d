/*
 * Builds the best-results section: for each BestResultRow, `render` adds one card to the host
 * layout comparing the best result within the chosen period with the best result of all time for
 * that distance. `render` first clears the host, so repeated calls replace the content instead of
 * appending to it. Each card gets a title row, then two columns built by `bestColumn` with a
 * divider between them, and an optional note when either result is estimated. `bestColumn` turns a
 * nullable PerformanceResult into text and wires the exclude and open-workout callbacks. The small
 * helpers at the bottom handle labels, durations, translation, colors and dp conversion.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.Gravity
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import ru.selmevo.healthconnectinspector.sync.BestResultRow
import ru.selmevo.healthconnectinspector.sync.PerformanceResult

object BestResultCards {
    fun render(
        host: LinearLayout,
        rows: List<BestResultRow>,
        from: LocalDate,
        to: LocalDate,
        onOpenWorkout: ((PerformanceResult) -> Unit)? = null,
        onExclude: ((Double, PerformanceResult) -> Unit)? = null,
    ) {
        // Clears the host's children, background, outline clipping and padding so that a second
        // render call starts from a bare container.
        val context = host.context
        host.removeAllViews()
        host.background = null
        host.clipToOutline = false
        host.setPadding(0, 0, 0, 0)

        // With no rows, only this message is shown; the early return also skips the footer caption
        // at the end.
        if (rows.isEmpty()) {
            host.addView(label(context, tr(context, "Нет результатов за выбранный период"), 15f))
            return
        }

        // One formatter is shared by every card and uses the default locale, so 21.0975 is shown
        // as 21.1 with that locale's decimal separator.
        val numberFormat = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }
        rows.forEach { row ->
            val period = row.period
            val absolute = row.absolute
            // Only the first 10 characters of performedAt are parsed as an ISO date; a missing or
            // unparsable value gives null, and sameResult is then false.
            val absoluteDate = absolute?.performedAt?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // True only when the all-time result matches the period result field by field and its
            // date lies in from..to inclusive; if either side is null, it is false.
            val sameResult = period != null && absolute != null &&
                absolute.exerciseId == period.exerciseId &&
                absolute.timeSeconds == period.timeSeconds &&
                absolute.isEstimated == period.isEstimated &&
                absolute.method == period.method &&
                absolute.paceSecondsPerKm == period.paceSecondsPerKm &&
                absolute.performedAt == period.performedAt &&
                absoluteDate != null && !absoluteDate.isBefore(from) && !absoluteDate.isAfter(to)

            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(12), context.dp(8), context.dp(10), context.dp(10))
                background = StandardUi.shape(context, Color.WHITE, radius = 8, stroke = true)
            }

            val titleRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            titleRow.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.best_distance_approved)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                LinearLayout.LayoutParams(context.dp(24), context.dp(14)).apply { marginEnd = context.dp(5) }
            )
            titleRow.addView(label(context, "${numberFormat.format(row.distanceKm)} ${tr(context, "км")}", 18f, 700))
            // The record badge is shown only for a non-estimated result. Its weight of 1 also
            // fills the free space, so the route icon stays at the right edge in both branches.
            if (sameResult && period?.isEstimated != true) {
                titleRow.addView(
                    label(
                        context,
                        tr(context, "Рекорд в этом периоде"),
                        12f,
                        textColor = 0xFF078B51.toInt(),
                    ).apply {
                        background = StandardUi.shape(context, 0xFFBFF7CE.toInt(), radius = 6, stroke = false)
                        setPadding(context.dp(6), context.dp(4), context.dp(6), context.dp(4))
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = context.dp(6)
                    }
                )
            } else {
                // Распорка прижимает иконку маршрута к правому краю.
                titleRow.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            }
            titleRow.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.best_route_approved)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                LinearLayout.LayoutParams(context.dp(65), context.dp(39)).apply { marginStart = context.dp(4) }
            )
            card.addView(titleRow)

            val comparison = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Turning off baseline alignment lets both columns align by their tops even when
                // one column has more rows than the other.
                isBaselineAligned = false
            }
            comparison.addView(
                bestColumn(context, "За период", period, row, onExclude, onOpenWorkout, numberFormat),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            // A 1dp vertical divider; MATCH_PARENT height makes it as tall as the taller column.
            comparison.addView(
                View(context).apply { setBackgroundColor(color(context, R.color.brand_border)) },
                LinearLayout.LayoutParams(context.dp(1), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    marginStart = context.dp(8)
                    marginEnd = context.dp(12)
                }
            )
            comparison.addView(
                bestColumn(context, "За всё время", absolute, row, onExclude, onOpenWorkout, numberFormat),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            card.addView(comparison)
            // The caveat appears once per card if either column holds an estimated result.
            val hasEstimatedSlice = period?.isEstimated == true || absolute?.isEstimated == true
            if (hasEstimatedSlice) {
                card.addView(
                    label(
                        context,
                        tr(context, "По среднему темпу исходной тренировки. Время и пульс участка могут быть неточными."),
                        12f,
                        textColor = color(context, R.color.brand_text_secondary),
                    ),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { topMargin = context.dp(6) }
                )
            }
            host.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = context.dp(6)
            })
        }
        // The footer is added once after all cards and is never shown for an empty list.
        host.addView(
            label(
                context,
                tr(context, "По данным сохранённых тренировок"),
                12f,
                textColor = color(context, R.color.brand_text_secondary),
            ),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(2)
            }
        )
    }

    // Колонка результата: заголовок, время, темп и сведения о тренировке.
    private fun bestColumn(
        context: Context,
        title: String,
        result: PerformanceResult?,
        row: BestResultRow,
        onExclude: ((Double, PerformanceResult) -> Unit)?,
        onOpenWorkout: ((PerformanceResult) -> Unit)?,
        numberFormat: NumberFormat,
    ): LinearLayout {
        // The 5dp top padding places the column text slightly below the card's title row.
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, context.dp(5), 0, 0)
        }

        val titleRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        titleRow.addView(
            label(context, tr(context, title), 12f, textColor = color(context, R.color.brand_text_secondary)),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // The delete icon is shown only when the result has an exercise id and a handler exists.
        // The 48dp box with 15/14dp padding leaves an 18x20dp area for the icon itself. A click
        // passes the row's distance, not the result's actual distance.
        if (result?.exerciseId != null && onExclude != null) {
            titleRow.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.portion_delete_approved)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setPadding(context.dp(15), context.dp(14), context.dp(15), context.dp(14))
                    contentDescription = "${tr(context, "Исключить результат")}: ${numberFormat.format(row.distanceKm)} ${tr(context, "км")}, ${tr(context, title)}"
                    isFocusable = true
                    setOnClickListener { onExclude(row.distanceKm, result) }
                },
                LinearLayout.LayoutParams(context.dp(48), context.dp(48))
            )
        }
        column.addView(titleRow)

        // The time line shows a dash when there is no result, and the pace line below shows a "no
        // result" text instead.
        column.addView(
            label(
                context,
                result?.let { formatDuration(it.timeSeconds) } ?: "—",
                29f,
                700,
            ),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(3)
            }
        )
        column.addView(
            label(
                context,
                result?.let { "${formatDuration(it.paceSecondsPerKm)} /${tr(context, "км")}" }
                    ?: tr(context, "Нет результата"),
                15f,
            ),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(2)
            }
        )
        // The orange badge marks a result computed by the estimation method rather than measured
        // directly.
        if (result?.isEstimated == true) {
            column.addView(
                label(
                    context,
                    tr(context, "Расчётный результат"),
                    12f,
                    600,
                    0xFF9A5100.toInt(),
                ).apply {
                    background = StandardUi.shape(context, 0xFFFFE8BB.toInt(), radius = 6, stroke = false)
                    setPadding(context.dp(5), context.dp(3), context.dp(5), context.dp(3))
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = context.dp(4)
                }
            )
        }
        // The pulse line is added only when averageHeartRate is present.
        result?.averageHeartRate?.let { pulse ->
            column.addView(metadata(context, "$pulse ${tr(context, "уд/мин")}", R.drawable.best_heart_approved, color(context, R.color.brand_text_secondary)), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(4)
            })
        }
        // The stored date is cut to yyyy-MM-dd and shown as dd.MM.yyyy; if it does not parse, the
        // whole date row is left out, including the open-workout link.
        result?.performedAt?.take(10)?.let { iso ->
            runCatching {
                LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            }.getOrNull()?.let { formattedDate ->
                val dateRow = metadata(
                    context,
                    formattedDate,
                    R.drawable.best_calendar_approved,
                    color(context, R.color.brand_blue),
                )
                // The date can be opened only when the exercise id is positive (a null id counts
                // as 0) and an onOpenWorkout handler was given.
                result.takeIf { (it.exerciseId ?: 0L) > 0L && onOpenWorkout != null }?.let { openable ->
                    (dateRow.getChildAt(1) as TextView).paintFlags = (dateRow.getChildAt(1) as TextView).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    dateRow.isFocusable = true
                    dateRow.contentDescription = "${tr(context, "Открыть тренировку")}, $formattedDate"
                    dateRow.setOnClickListener { onOpenWorkout?.invoke(openable) }
                    // Расширяем зону нажатия по дате на всю ширину колонки и не меньше 48dp в высоту.
                    column.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
                        val bounds = Rect()
                        dateRow.getHitRect(bounds)
                        bounds.left = 0
                        bounds.right = view.width
                        bounds.top = (bounds.bottom - context.dp(48)).coerceAtLeast(0)
                        view.touchDelegate = TouchDelegate(bounds, dateRow)
                    }
                }
                column.addView(
                    dateRow,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = context.dp(4)
                    }
                )
            }
        }
        // The actual distance is shown only when it differs from the card's distance by more than
        // 0.05 km: against 5 km, 5.04 stays hidden and 5.12 is shown.
        result?.actualDistanceKm?.takeIf { abs(it - row.distanceKm) > 0.05 }?.let { factual ->
            column.addView(
                label(
                    context,
                    "${tr(context, "Фактически")} ${numberFormat.format(factual)} ${tr(context, "км")}",
                    12f,
                    textColor = color(context, R.color.brand_text_secondary),
                ),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = context.dp(4)
                }
            )
        }
        return column
    }

    /**
     * Builds an icon-plus-text row with the icon at index 0 and the label at index 1; the
     * open-workout code in bestColumn reads the label by that index.
     */
    private fun metadata(
        context: Context,
        text: String,
        iconRes: Int,
        textColor: Int,
    ): LinearLayout = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(
            ImageView(context).apply {
                setImageResource(iconRes)
                scaleType = ImageView.ScaleType.FIT_CENTER
            },
            LinearLayout.LayoutParams(context.dp(12), context.dp(13)).apply { marginEnd = context.dp(4) }
        )
        addView(label(context, text, 12f, textColor = textColor))
    }

    private fun formatDuration(totalSeconds: Int): String {
        // Integer division splits the seconds: 3725 gives 1:02:05, and 305 gives 05:05 because the
        // hours part is dropped when it is zero.
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
        else "%02d:%02d".format(minutes, seconds)
    }

    /**
     * Defaults are regular weight (400) and the brand_ink color; removing font padding keeps the
     * stacked lines tight. The size is given in sp.
     */
    private fun label(
        context: Context,
        text: String,
        sizeSp: Float,
        weight: Int = 400,
        textColor: Int = color(context, R.color.brand_ink),
    ): TextView = TextView(context).apply {
        this.text = text
        textSize = sizeSp
        includeFontPadding = false
        setTextColor(textColor)
        AppTypography.applyTypeface(this, weight)
    }

    /**
     * Source strings are Russian and are translated at display time, so bestColumn receives raw
     * titles and translates them itself.
     */
    private fun tr(context: Context, text: String): String = UiLocalizer.text(context, text)

    private fun color(context: Context, id: Int): Int = context.getColor(id)

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 12dp at density 2.625 is 31.5,
     * which becomes 32px.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
