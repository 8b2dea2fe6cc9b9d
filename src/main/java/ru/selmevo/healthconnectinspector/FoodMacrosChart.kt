/*
 * Builds and shows a dialog summarising protein, fat and carbohydrate grams for a list of food
 * items. Each macro is summed over only the values FoodMacroAmounts.values accepts, and missing or
 * invalid entries are skipped. The layout has a pie chart when the total is positive, then one
 * legend row per column, then a note if any item lacked a value. Amounts, colours and legend rows
 * are matched by column index, so all three must stay the same length and order.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import org.json.JSONObject

/**
 * Dialog with a pie chart of the day's protein, fat and carbohydrate mass.
 */
object FoodMacrosChart {
    /**
     * Converts dp to pixels and truncates, so fractional pixels are dropped.
     */
    private fun showDp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    fun show(context: Context, items: List<JSONObject>) {
        val columns = FoodMacroAmounts.columns
        // Follows the order of FoodMacroAmounts.columns. For example, items with protein 20 and 10
        // give 30 in slot 0.
        val amounts = columns.map { (_, key) -> FoodMacroAmounts.values(items, key).sum() }
        val total = amounts.sum()
        // Some item has no usable value for at least one macro.
        val incomplete = columns.any { (_, key) -> FoodMacroAmounts.values(items, key).size < items.size }
        // There is one colour per column, indexed in the same order as amounts.
        val colors = intArrayOf(0xFF087BFA.toInt(), 0xFF00A6A6.toInt(), 0xFFE0A022.toInt())
        // Uses the app's selected language rather than the system locale. 12.34 prints as 12.3
        // with that locale's decimal separator.
        val format = NumberFormat.getNumberInstance(AppLanguage.locale(AppLanguage.currentCode(context))).apply {
            maximumFractionDigits = 1
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(showDp(context, 16), showDp(context, 8), showDp(context, 16), showDp(context, 8))
            addView(showText(context, UiLocalizer.ui("Доли по массе, в граммах")))
            // The positive-total check keeps the sweep division below from dividing by zero. When
            // every macro is absent or zero, a text line replaces the chart.
            if (total > 0.0) {
                addView(object : View(context) {
                    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

                    override fun onDraw(canvas: Canvas) {
                        super.onDraw(canvas)
                        // This is the smaller side minus a 16dp margin. The view is full width and
                        // 220dp tall.
                        val size = minOf(width, height).toFloat() - showDp(context, 16)
                        val oval = RectF((width - size) / 2f, (height - size) / 2f, (width + size) / 2f, (height + size) / 2f)
                        // −90° starts the first slice at twelve o'clock, and slices follow
                        // clockwise. Amounts of 30, 20 and 50 give sweeps of 108°, 72° and 180°.
                        var angle = -90f
                        amounts.forEachIndexed { index, value ->
                            val sweep = (360 * (value / total)).toFloat()
                            paint.color = colors[index]
                            canvas.drawArc(oval, angle, sweep, true, paint)
                            angle += sweep
                        }
                    }
                }.apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
                    LinearLayout.LayoutParams(-1, showDp(context, 220))
                )
            } else {
                addView(showText(context, UiLocalizer.ui("Нет данных для диаграммы")))
            }
            columns.forEachIndexed { index, (label, key) ->
                val sourceEmpty = FoodMacroAmounts.values(items, key).isEmpty()
                // A macro with no usable value in any item shows a dash rather than "0 г", so it
                // is not mistaken for a real zero.
                val amount = if (sourceEmpty) "—" else UiLocalizer.format(context, "{0} г", format.format(amounts[index]))
                // For example, 30 g out of 100 g appends " · 30%". The percentage is left off for
                // an absent macro or when the total is zero.
                val percent = if (total > 0.0 && !sourceEmpty) " · ${format.format(100 * (amounts[index] / total))}%" else ""
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(View(context).apply { setBackgroundColor(colors[index]) }, LinearLayout.LayoutParams(showDp(context, 12), showDp(context, 12)).apply {
                        marginEnd = showDp(context, 8)
                    })
                    addView(showText(context, UiLocalizer.format(context, "$label: {0}", amount + percent)))
                })
            }
            // Shown whenever at least one item lacks a value for some macro, even if the chart is
            // drawn.
            if (incomplete) {
                addView(showText(
                    context,
                    UiLocalizer.ui("Неполная оценка: диаграмма построена по известным значениям БЖУ.")
                ))
            }
        }
        FitMeDialogBuilder(context)
            .setTitle(UiLocalizer.text(context, "БЖУ за день"))
            .setView(content)
            .setPositiveButton(UiLocalizer.text(context, "Закрыть"), null)
            .show()
    }

    /**
     * Every text line in the dialog shares this 14sp regular style with 5dp vertical padding.
     */
    private fun showText(context: Context, value: String): TextView = TextView(context).apply {
        text = UiLocalizer.uiText(context, value)
        textSize = 14f
        includeFontPadding = false
        AppTypography.applyTypeface(this, 400)
        setTextColor(context.getColor(R.color.brand_ink))
        setPadding(0, showDp(context, 5), 0, showDp(context, 5))
    }
}
