/*
 * Builds and shows a scrollable dialog that explains a daily protein, fat or carbs target taken
 * from a JSON payload. It reads numbers from the payload's top level and its "target" object, then
 * gathers localized sentences: the nutrient's role, the daily amount and, when the data allows,
 * how the amount was derived. The lines are rendered as selectable text views, with a "why"
 * heading placed after the first line. The result is handed to FitMeDialogBuilder.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.NumberFormat
import org.json.JSONObject

object NutritionExplanationDialog {
    fun show(context: Context, nutrient: String, data: JSONObject) {
        // Any other nutrient shows nothing. The name is also used to build keys such as "proteinG"
        // and "proteinRole".
        if (nutrient !in listOf("protein", "fat", "carbs")) return
        val language = AppLanguage.currentCode(context)
        val numberFormat = NumberFormat.getNumberInstance(AppLanguage.locale(language)).apply {
            maximumFractionDigits = 1
        }
        val target = data.optJSONObject("target")
        val grams = parseNumber(target, nutrient + "G")
        // A zero reference weight or zero kcal becomes null. This skips the basis lines instead of
        // dividing by zero or formatting a meaningless basis.
        val referenceKg = parseNumber(data, "proteinReferenceKg")?.takeIf { it > 0.0 }
        val weight = parseNumber(data, "weightKg")
        val kcal = parseNumber(target, "kcal")?.takeIf { it > 0.0 }
        val protein = parseNumber(target, "proteinG")
        val fat = parseNumber(target, "fatG")
        val lines = mutableListOf<String>()
        lines += explanationText(language, nutrient + "Role")
        lines += if (grams == null) targetText(language, "profileMissing") else formatWithValues(language, numberFormat, "daily", grams)
        // The detailed basis needs a version 1 payload with grams, reference weight and kcal all
        // present. If grams are known but any of the rest is missing, only a basisMissing note is
        // added.
        if (data.optInt("version") == 1 && grams != null && referenceKg != null && kcal != null) {
            when (nutrient) {
                "protein" -> {
                    // For example, 120 g with an 80 kg reference gives 1.5 g per kg.
                    val gramsPerKg = grams / referenceKg
                    lines += formatWithValues(language, numberFormat, "proteinBasis", referenceKg, gramsPerKg, grams)
                    lines += explanationText(language, "proteinRule")
                }
                "fat" -> {
                    lines += formatWithValues(language, numberFormat, "fatBasis", referenceKg, kcal, grams)
                    lines += explanationText(language, "fatRule")
                }
                "carbs" -> {
                    if (protein != null && fat != null) {
                        lines += formatWithValues(language, numberFormat, "carbsBasis", kcal, protein, fat, grams)
                    } else {
                        lines += explanationText(language, "basisMissing")
                    }
                    lines += explanationText(language, "carbsRule")
                }
            }
            // A reference weight more than 0.2 kg below body weight adds the adjusted-weight note.
            // For example, a reference of 70 kg with a weight of 85 kg adds it, while 84.9 with 85
            // does not.
            if (weight != null && referenceKg < weight - 0.2) {
                lines += explanationText(language, "adjustedWeight")
            }
            // An absent or unrecognized goal is explained as maintain.
            val goal = data.optString("goal").takeIf { it in listOf("lose", "gain", "maintain") } ?: "maintain"
            lines += targetText(language, goal)
            lines += targetText(language, "method")
            if (data.optBoolean("goalLimited")) lines += targetText(language, "limited")
            if (data.optString("status") == "provisional") lines += targetText(language, "provisional")
        } else if (grams != null) {
            lines += explanationText(language, "basisMissing")
        }
        val density = context.resources.displayMetrics.density
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 16), dp(density, 4), dp(density, 16), dp(density, 8))
        }
        for (i in lines.indices) {
            // The lines list always holds at least two entries: the role plus either the daily
            // amount or profileMissing. So the heading always sits between the role and the second
            // line.
            if (i == 1) {
                content.addView(TextView(context).apply {
                    text = explanationText(language, "why")
                    UiLocalizer.preserveText(this)
                    textSize = 18f
                    AppTypography.applyTypeface(this, 600)
                    setTextColor(context.getColor(R.color.brand_ink))
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(density, 14) })
            }
            content.addView(TextView(context).apply {
                text = lines[i]
                UiLocalizer.preserveText(this)
                includeFontPadding = false
                textSize = 15f
                AppTypography.applyTypeface(this, 400)
                setTextColor(context.getColor(R.color.brand_ink))
                setTextIsSelectable(true)
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(density, 10) })
        }
        FitMeDialogBuilder(context)
            .setTitle(targetText(language, nutrient))
            .setView(ScrollView(context).apply {
                isFillViewport = false
                addView(content)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            })
            .show()
    }

    private fun explanationText(language: String, key: String): String =
        NutritionExplanationStrings.text(key, language)

    private fun targetText(language: String, key: String): String =
        NutritionTargetStrings.text(key, language)

    private fun parseNumber(obj: JSONObject?, key: String): Double? {
        // Missing keys, JSON null and non-numeric values all collapse to NaN, so one filter
        // handles them.
        val value = obj?.takeIf { it.has(key) && !it.isNull(key) }?.optDouble(key, Double.NaN) ?: Double.NaN
        // NaN, infinite and negative values are returned as null.
        return value.takeIf(Double::isFinite)?.takeIf { it >= 0.0 }
    }

    /**
     * A null value prints as a dash placeholder, so the format string keeps its slots.
     */
    private fun formatNumber(numberFormat: NumberFormat, value: Double?): String =
        value?.let(numberFormat::format) ?: "—"

    private fun formatWithValues(
        language: String,
        numberFormat: NumberFormat,
        key: String,
        vararg values: Double?
    ): String = NutritionExplanationStrings.format(
        key,
        language,
        *values.map { formatNumber(numberFormat, it) }.toTypedArray()
    )

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26.25 + 0.5, which
     * becomes 26.
     */
    private fun dp(density: Float, value: Int): Int = (value * density + 0.5f).toInt()
}
