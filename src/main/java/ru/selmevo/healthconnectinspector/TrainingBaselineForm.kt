/*
 * Builds a collapsible card where the user describes their starting fitness in one free-text
 * field, and turns that text into prompt context for plan generation. The constructor prefills the
 * field from the JSON saved for userId in the training_baseline preferences, and the header
 * toggles the body. Callers check requireAnswers and validateLength, which expand the body and
 * focus the field on failure, then call contextForPlan, which saves the trimmed text for the
 * signed-in user and returns the instruction block.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import org.json.JSONObject

class TrainingBaselineForm(context: Context, val userId: Long) : LinearLayout(context) {
    /**
     * Per-topic keys, read only when the saved JSON has no non-blank description; their non-blank
     * values are joined into the prefill in this order.
     */
    private val keys = listOf("steps", "experience", "endurance", "strength", "limits")
    /**
     * Holds exactly one EditText once init finishes; requireAnswers, validateLength and
     * contextForPlan rely on that through single().
     */
    private val fields = mutableListOf<EditText>()
    private val prefs = context.getSharedPreferences("training_baseline", Context.MODE_PRIVATE)
    private val body: LinearLayout

    init {
        orientation = VERTICAL
        background = context.getDrawable(R.drawable.bg_training_calendar)
        AppLanguage.currentCode(context)
        val arrow = ImageView(context).apply {
            setImageResource(R.drawable.ic_training_chevron)
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.brand_ink))
            rotation = 270f
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(12), dp(10), dp(12))
        }
        header.addView(ImageView(context).apply {
            setImageResource(R.drawable.plan_creation_baseline_approved)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LayoutParams(dp(32), dp(26)))
        header.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(label(TrainingBaselineCopy.text(context, "title"), 20f, true).apply {
                setTextColor(context.getColor(R.color.brand_ink))
            })
            addView(label(UiLocalizer.ui("Без истории тренировок заполните этот блок"), 12f), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(3)
            })
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
        header.addView(arrow, LayoutParams(dp(24), dp(24)))
        header.isClickable = true
        header.isFocusable = true
        header.setOnClickListener {
            // The arrow follows the state after the toggle: 270 degrees while expanded, 90 while
            // collapsed, matching the expanded start set below.
            Disclosure.show(body, !Disclosure.isExpanded(body))
            arrow.rotation = if (Disclosure.isExpanded(body)) 270f else 90f
        }
        addView(header)
        // Assigned after the click listener is built, which is fine because the listener reads
        // body only when clicked.
        body = LinearLayout(context).apply {
            orientation = VERTICAL
            visibility = VISIBLE
            setPadding(dp(10), 0, dp(10), dp(12))
        }
        addView(body)
        body.addView(label(UiLocalizer.ui("Укажите привычную нагрузку, ограничения и инвентарь."), 14f), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        // A missing entry yields "{}", and unparsable stored text falls back to an empty object,
        // so the field then starts empty.
        val saved = runCatching { JSONObject(prefs.getString(userId.toString(), "{}")!!) }.getOrDefault(JSONObject())
        body.addView(EditText(context).apply {
            hint = UiLocalizer.ui("Нагрузка, ограничения и инвентарь")
            // Example: saved {"steps":"8000","limits":"knee"} with no description gives two lines,
            // each the localized label for the key, a colon and the value.
            setText(saved.optString("description").ifBlank {
                keys.mapNotNull { key ->
                    saved.optString(key).takeIf { it.isNotBlank() }?.let { "${TrainingBaselineCopy.text(context, key)}: $it" }
                }.joinToString("\n")
            })
            gravity = Gravity.TOP or Gravity.START
            textSize = 16f
            AppTypography.applyTypeface(this, 400)
            minLines = 4
            maxLines = 10
            setTextColor(context.getColor(R.color.brand_ink))
            setPadding(dp(10), dp(8), dp(10), dp(8))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setBackgroundResource(R.drawable.bg_input)
            fields += this
        })
        body.addView(label(UiLocalizer.ui("Не знаете свой уровень — так и напишите. До 10 000 символов."), 14f), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(10) is 26.25 + 0.5, truncated to 26.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    private fun label(value: String, size: Float, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        includeFontPadding = false
        setTextColor(context.getColor(R.color.brand_text_secondary))
        AppTypography.applyTypeface(this, if (bold) 700 else 400)
    }

    fun requireAnswers(): Boolean {
        // Non-blank text passes; otherwise the body is expanded so the error message is visible.
        if (fields.single().text.isNotBlank()) return true
        Disclosure.show(body, true)
        fields.firstOrNull { it.text.isNullOrBlank() }?.run {
            error = TrainingBaselineCopy.text(context, "required")
            requestFocus()
        }
        return false
    }

    fun validateLength(): Boolean {
        val field = fields.single()
        // 10000 is the character limit; the flag asks for the Russian message when the app
        // language code is ru.
        val error = TrainingPlanTextLimits.error(
            field.text.toString(),
            10000,
            AppLanguage.currentCode(context) == "ru"
        )
        // A null result clears any earlier error, so the field shows only the current one.
        field.error = error
        if (error != null) {
            Disclosure.show(body, true)
            field.requestFocus()
        }
        return error == null
    }

    fun hasAnswers() = fields.any { it.text.isNotBlank() }

    /**
     * Has a side effect: for the signed-in user it overwrites the saved answer that the next form
     * for that user prefills from.
     */
    fun contextForPlan(): String {
        val answers = JSONObject().apply { put("description", fields.single().text.toString().trim()) }
        // False when nobody is signed in or a different user is, so the text then feeds only this
        // prompt and is not stored.
        val currentUser = AuthSession.user?.id == userId
        if (currentUser) prefs.edit().putString(userId.toString(), answers.toString()).apply()
        // The JSON is embedded with today's date; for example, the text "3 runs a week" appears as
        // {"description":"3 runs a week"}, followed by the fixed calibration rules.
        return "\nStarting fitness, self-reported (not measured), ${LocalDate.now()}: $answers\n" +
            "Use these answers to calibrate starting load for the requested sport. Unknown or unrelated answers are not zero ability. " +
            "Do not invent performance, prescribe maximal tests or assume advanced fitness. " +
            "Respect limitations; when uncertain, use a conservative introductory plan and explain how to refine it. " +
            "Keep the response in the selected app language."
    }
}
