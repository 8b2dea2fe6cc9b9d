/*
 * Builds its whole content once, in the constructor, from the JSON it is given; nothing updates it
 * later. Without a target object it shows only the title and the missing-profile note. With one,
 * it adds a calorie row, three clickable macro rows, the goal line, the optional limited and
 * provisional notes, and the method line. Each macro value is read from the target under the
 * nutrient name plus "G".
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import org.json.JSONObject

/**
 * The daily nutrition target under the home calorie balance: calories and the three macros, each
 * macro row opening its explanation, then the goal and how the target was set.
 */
internal class NutritionTargetView(context: Context, data: JSONObject) : LinearLayout(context) {
    /**
     * Read once at construction; all the strings and the number format follow it.
     */
    private val language = AppLanguage.currentCode(context)

    init {
        orientation = VERTICAL
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = StandardUi.shape(context, context.getColor(R.color.brand_surface), 10, true)
        addView(text(NutritionTargetStrings.text("title", language), 15f, 700))
        val target = data.optJSONObject("target")
        if (target == null) {
            // Without a target the profile lacks what the calculation needs.
            addView(text(NutritionTargetStrings.text("profileMissing", language), 13f, 400), rowParams())
        } else {
            // Numbers are rounded to whole values and grouped for the language, so 2150.6 shows as
            // "2,151" in English.
            val format = NumberFormat.getNumberInstance(AppLanguage.locale(language)).apply { maximumFractionDigits = 0 }
            // A missing or non-numeric key yields NaN, which shows as a dash.
            fun value(key: String) = target.optDouble(key, Double.NaN).takeIf { it.isFinite() }?.let(format::format) ?: "—"
            addView(row(NutritionTargetStrings.text("caloriesTitle", language), value("kcal")), rowParams())
            listOf("protein", "fat", "carbs").forEach { nutrient ->
                addView(row(NutritionTargetStrings.text(nutrient, language), value(nutrient + "G")).apply {
                    isClickable = true
                    isFocusable = true
                    // The dialog gets the nutrient name and the whole data object, not just the
                    // target.
                    setOnClickListener { NutritionExplanationDialog.show(context, nutrient, data) }
                }, rowParams())
            }
            // A missing or unknown goal is shown as maintain.
            val goal = data.optString("goal").takeIf { it in listOf("lose", "gain", "maintain") } ?: "maintain"
            addView(text(NutritionTargetStrings.text(goal, language), 13f, 600), rowParams())
            if (data.optBoolean("goalLimited")) addView(text(NutritionTargetStrings.text("limited", language), 12f, 400), rowParams())
            // The note appears only when the status is exactly "provisional".
            if (data.optString("status") == "provisional") addView(text(NutritionTargetStrings.text("provisional", language), 12f, 400), rowParams())
            addView(text(NutritionTargetStrings.text("method", language), 12f, 400), rowParams())
        }
    }

    private fun row(label: String, value: String) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(40)
        // The label takes the width left over, so the bold target value stays at the right edge.
        addView(text(label, 14f, 400), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(text("${NutritionTargetStrings.text("target", language)}: $value", 14f, 700))
    }

    private fun text(value: String, size: Float, weight: Int) = TextView(context).apply {
        text = value
        // The strings are already in the app language.
        UiLocalizer.preserveText(this)
        textSize = size
        setTextColor(context.getColor(R.color.brand_ink))
        AppTypography.applyTypeface(this, weight)
    }

    private fun rowParams() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }

    /**
     * Adds 0.5 to round to the nearest pixel: 10dp at density 2.625 gives 26.25 + 0.5, which
     * truncates to 26.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
