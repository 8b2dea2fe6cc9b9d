/*
 * Builds a bordered, rounded table of food macro totals, with one column per entry in
 * FoodMacroAmounts.columns, a header row of names and a value row with each total and its share of
 * the daily target. The grid lines come from layout rather than drawing: the root's background is
 * the border colour, and one-border-wide padding and margins leave gaps between the opaque cells
 * where that colour shows. Each column also sets a flag when some items lack that macro. The flag
 * marks totals with "≥ " and, for more than one item, adds a footnote row. draw() then clips
 * everything to the rounded shape and strokes the outer edge.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import org.json.JSONObject

internal class FoodMacrosTableView(
    context: Context,
    items: List<JSONObject>,
    dailyTarget: JSONObject? = null
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.food_macro_border))
            cornerRadius = dp(8).toFloat()
        }
        clipToOutline = true
        // On low-density screens dp(1) truncates to 0, so it is raised to 1 pixel to keep the grid
        // lines visible.
        val border = dp(1).coerceAtLeast(1)
        setPadding(border, border, border, border)
        // Amounts keep at most one decimal, so 12.345 shows as 12.3 with the locale's separator;
        // in the percent format a share of 0.256 shows as 25.6%.
        val numberFormat = NumberFormat.getNumberInstance(AppLanguage.locale(AppLanguage.currentCode(context))).apply { maximumFractionDigits = 1 }
        val percentFormat = NumberFormat.getPercentInstance(AppLanguage.locale(AppLanguage.currentCode(context))).apply { maximumFractionDigits = 1 }
        val names = LinearLayout(context)
        val values = LinearLayout(context)
        var partial = false
        FoodMacroAmounts.columns.forEachIndexed { index, (nameKey, key) ->
            val available = FoodMacroAmounts.values(items, key)
            // Some items lack this macro, so the total is only a lower bound
            val incomplete = available.size < items.size
            // Accumulates across columns, so one incomplete macro is enough to show the footnote.
            partial = partial || incomplete
            // The dash appears only when there are items but none carries this macro; with no
            // items at all the empty sum gives 0.
            val formatted = if (items.isNotEmpty() && available.isEmpty()) {
                "—"
            } else {
                val amount = numberFormat.format(available.sum())
                "${if (incomplete) "≥ " else ""}$amount ${UiLocalizer.text(context, "г")}"
            }
            // A target counts only if the key is present, not JSON null, numeric (NaN otherwise),
            // finite and positive; a zero target is therefore treated as unknown.
            val target = dailyTarget
                ?.takeIf { it.has(key) && !it.isNull(key) }
                ?.optDouble(key, Double.NaN)
                ?.takeIf { it.isFinite() && it > 0 }
            // Null when items exist but none has the macro, matching the dash; an empty item list
            // yields 0.0 rather than null.
            val consumed = available.takeIf { it.isNotEmpty() || items.isEmpty() }?.sum()
            val share = FoodMacroShare.fraction(consumed, target)
            val percentLabel = when {
                target == null -> UiLocalizer.text(context, "Норма неизвестна")
                share == null -> UiLocalizer.text(context, "Нет данных")
                else -> UiLocalizer.format(context, "{0} нормы", "${if (incomplete) "≥ " else ""}${percentFormat.format(share)}")
            }
            // Width 0 with weight 1 gives every column an equal share; each column after the first
            // gets a start margin that shows the border colour as a vertical line.
            names.addView(cell(context, UiLocalizer.text(context, nameKey), true), LayoutParams(0, -1, 1f).also {
                if (index > 0) it.marginStart = border
            })
            val percentSuffix = "\n$percentLabel"
            // The span starts one character past the amount so it skips the newline and colours
            // only the percent line.
            val percentText = SpannableString(formatted + percentSuffix).apply {
                setSpan(
                    ForegroundColorSpan(context.getColor(if (AppAppearance.dark(context)) R.color.brand_blue else R.color.plan_section_blue)),
                    formatted.length + 1,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // The cell is created empty and then given the spanned text, because cell() accepts
            // only a plain String.
            values.addView(cell(context, "", false).apply { text = percentText }, LayoutParams(0, -1, 1f).also {
                if (index > 0) it.marginStart = border
            })
        }
        addView(names, LayoutParams(-1, -2))
        addView(values, LayoutParams(-1, -2).apply { topMargin = border })
        // A single item that lacks a macro already shows "≥ " or the dash, so the footnote is
        // added only for several items.
        if (partial && items.size > 1) {
            addView(cell(context, UiLocalizer.text(context, "Неполная оценка: БЖУ указаны не для всех блюд."), false), LayoutParams(-1, -2).apply { topMargin = border })
        }
    }

    /**
     * Child cell backgrounds are square, so the normal drawing is clipped to the rounded rectangle
     * before the border is stroked on top.
     */
    override fun draw(canvas: Canvas) {
        val radius = dp(8).toFloat()
        val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val clipPath = Path().apply { addRoundRect(bounds, radius, radius, Path.Direction.CW) }
        val checkpoint = canvas.save()
        canvas.clipPath(clipPath)
        super.draw(canvas)
        canvas.restoreToCount(checkpoint)

        val strokeWidth = dp(1).coerceAtLeast(1).toFloat()
        val halfStroke = strokeWidth / 2f
        // A stroke is centred on its path, so insetting by half the width keeps the whole line
        // inside the view.
        bounds.inset(halfStroke, halfStroke)
        canvas.drawRoundRect(bounds, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.getColor(R.color.food_macro_border)
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        })
    }

    /**
     * Header cells use the header colour and are the only ones not passed to preserveText.
     */
    private fun cell(context: Context, text: String, header: Boolean) = TextView(context).apply {
        this.text = text
        if (!header) UiLocalizer.preserveText(this)
        textSize = 14f
        includeFontPadding = false
        AppTypography.applyTypeface(this, 400)
        setTextColor(context.getColor(R.color.brand_ink))
        setBackgroundColor(context.getColor(if (header) R.color.food_macro_header else R.color.brand_surface))
        gravity = Gravity.CENTER
        setPadding(dp(3), dp(7), dp(3), dp(7))
    }

    /**
     * Truncates rather than rounds: at density 2.75, dp(1) is 2 and dp(8) is 22.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
