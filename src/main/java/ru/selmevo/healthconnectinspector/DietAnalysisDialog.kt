/*
 * Shows a modal diet analysis dialog for the signed-in user. It either renders a supplied preview
 * JSON at once or fetches a fresh analysis with DietAnalysisApiClient in the activity's lifecycle
 * scope. Loading, success and error states all rebuild the same vertical LinearLayout inside a
 * ScrollView. A single request Job lives in a local variable that the show and dismiss listeners
 * share. This lets Retry reuse a running request and lets dismissal cancel it. A result is dropped
 * if the dialog has closed or a different user is signed in by the time it arrives.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.sync.DietAnalysisApiClient

object DietAnalysisDialog {
    fun show(activity: Activity, preview: JSONObject? = null) {
        // If the activity is not a LifecycleOwner or nobody is signed in, the method returns
        // without showing anything.
        val owner = activity as? LifecycleOwner ?: return
        val userId = AuthSession.user?.id ?: return
        val isRussian = AppLanguage.currentCode(activity) == "ru"
        fun tr(russian: String, english: String) = UiLocalizer.ui(russian)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(16))
        }
        // This is the in-flight request. The neutral-button listener and the dismiss listener
        // capture it, so both see the Job that loadDietAnalysis last returned.
        var request: Job? = null
        val dialog = FitMeDialogBuilder(activity)
            .setTitle(tr("Анализ диеты", "Diet analysis"))
            .setView(ScrollView(activity).apply { addView(root) })
            .setNeutralButton(tr("Повторить", "Retry"), null)
            .create().apply {
                // Buttons are looked up only once the dialog is shown, because getButton returns
                // them only after that. The click listener is set directly on the button, so the
                // dialog stays open when Retry is pressed.
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
                        request = loadDietAnalysis(request, this, root, owner, activity, userId)
                    }
                    // A preview is rendered without any network call, and Retry is hidden because
                    // there is nothing to reload.
                    if (preview == null) request = loadDietAnalysis(request, this, root, owner, activity, userId) else {
                        getButton(AlertDialog.BUTTON_NEUTRAL)?.visibility = View.GONE
                        renderAnalysis(root, activity, preview)
                    }
                }
                // Dismissing the dialog cancels a pending request. The launched coroutine then
                // stops at its suspension point instead of touching views that are gone.
                setOnDismissListener { request?.cancel() }
            }
        dialog.show()
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, 3 dp at density 1.5 gives 4.5 + 0.5
     * = 5 px.
     */
    private fun Activity.dp(value: Int) =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun paragraph(
        root: LinearLayout,
        activity: Activity,
        text: String,
        heading: Boolean = false,
        secondary: Boolean = false,
    ) {
        root.addView(
            TextView(activity).apply {
                this.text = text
                // If both flags are set, heading wins. A heading is 20sp, bold (weight 700) and
                // gets a 16dp top margin. Secondary text is 12sp, and body text is 15sp with an
                // 8dp margin.
                textSize = if (heading) 20f else if (secondary) 12f else 15f
                AppTypography.applyTypeface(this, if (heading) 700 else 400)
                includeFontPadding = false
                setTextColor(activity.getColor(R.color.brand_ink))
                setLineSpacing(activity.dp(3).toFloat(), 1f)
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = activity.dp(if (heading) 16 else 8) },
        )
    }

    private fun renderAnalysis(root: LinearLayout, activity: Activity, analysis: JSONObject) {
        // Clearing first means repeated renders, such as a retry after an error, replace the old
        // content rather than append to it.
        root.removeAllViews()
        fun tr(russian: String, english: String) = UiLocalizer.ui(russian)
        paragraph(root, activity, analysis.renderDate("from") + " — " + analysis.renderDate("to"))
        // Any value other than "lose" or "gain", including a missing key, is shown as maintain.
        val goal = analysis.optString("goal").let {
            if (it == "lose") tr("Похудеть", "Lose weight") else if (it == "gain") tr("Набрать вес", "Gain weight") else tr("Поддерживать вес", "Maintain weight")
        }
        paragraph(root, activity, tr("Цель: $goal", "Goal: $goal"))
        val coverage = analysis.optJSONObject("coverage")
        if (coverage != null) {
            paragraph(root, activity, tr("Еда: ${coverage.optInt("foodDays")}/14 дн. · Вес: ${coverage.optInt("weightDays")} дн. · Расход: ${coverage.optInt("completeExpenditureDays")} дн.", "Food: ${coverage.optInt("foodDays")}/14 d · Weight: ${coverage.optInt("weightDays")} d · Expenditure: ${coverage.optInt("completeExpenditureDays")} d"), secondary = true)
        }
        paragraph(root, activity, UiLocalizer.ui("БЖУ: факт и норма"), heading = true)
        val macros = analysis.optJSONObject("macroComparison")?.optJSONObject("macros")
        if (macros == null) {
            paragraph(root, activity, UiLocalizer.ui("Расчётные нормы БЖУ недоступны."), secondary = true)
        } else {
            paragraph(root, activity, UiLocalizer.ui("Среднее по записанным дням / текущая норма в день"), secondary = true)
            listOf("proteinG" to "Белки", "fatG" to "Жиры", "carbsG" to "Углеводы").forEach { (key, label) ->
                val value = macros.optJSONObject(key) ?: return@forEach
                // Returns null when the key is absent or JSON null. It also returns null when
                // optDouble yields NaN for a non-numeric value, so such fields render as "—".
                fun amount(name: String) = if (value.isNull(name) || !value.has(name)) null else value.optDouble(name).takeIf(Double::isFinite)
                // Formats to one decimal in the device locale, then strips a trailing zero in
                // either separator style. For example, 12.0 gives "12", 12.5 gives "12.5", and
                // "12,0" gives "12".
                fun number(value: Double) = String.format(Locale.getDefault(), "%.1f", value).removeSuffix(".0").removeSuffix(",0")
                val recorded = amount("recordedMeanG"); val target = amount("targetG"); val difference = amount("differenceG"); val percent = amount("differencePercent")
                // Partial data means the recorded amounts are only a lower bound.
                val prefix = if (value.optBoolean("partial")) "≥ " else ""
                // When the data is partial, a recorded mean of 45 is shown as "≥ 45".
                val recordedText = recorded?.let { prefix + number(it) } ?: "—"
                val targetText = target?.let(::number) ?: "—"
                paragraph(root, activity, "${UiLocalizer.ui(label)}: $recordedText / $targetText ${UiLocalizer.ui("г")} · ${value.optInt("recordedDays")}/14 ${UiLocalizer.ui("дн.")}")
                // An unknown or missing status falls through to the insufficient-data message.
                val state = when (value.optString("status")) {
                    "below" -> UiLocalizer.ui("Ниже нормы по записям")
                    "at_target" -> UiLocalizer.ui("На уровне нормы")
                    "above" -> UiLocalizer.ui("Выше нормы по записям")
                    "partial" -> UiLocalizer.ui("Часть БЖУ неизвестна — недобор не подтверждён")
                    else -> UiLocalizer.ui("Недостаточно данных для сравнения")
                }
                // The gap is shown only for "below" or "above", and only when both numbers exist.
                // Absolute values are used because the state text already gives the direction. For
                // example, difference -20 and percent -25 give ": 20 г (25%)".
                val delta = if (difference != null && percent != null && value.optString("status") in listOf("below", "above")) ": ${prefix}${number(abs(difference))} ${UiLocalizer.ui("г")} (${prefix}${number(abs(percent))}%)" else ""
                paragraph(root, activity, state + delta, secondary = true)
            }
            paragraph(root, activity, UiLocalizer.ui("Нормы расчётные, по текущему профилю. Не все приёмы пищи могут быть записаны; сравнение не доказывает фактический недобор питания."), secondary = true)
        }
        // Without an "analysis" object, the method shows the no-food message and stops. The macro
        // section above is still shown.
        val details = analysis.optJSONObject("analysis") ?: return paragraph(root, activity, tr("За последние 14 завершённых дней нет записей еды. Добавьте питание в дневник, чтобы получить разбор.", "No food recorded in the last 14 completed days. Log food to get an analysis."))
        // The AI disclosure is placed before the summary.
        paragraph(root, activity, AiDisclosure.label(AppLanguage.currentCode(activity)), secondary = true)
        paragraph(root, activity, details.optString("summary"))
        details.section(root, activity, tr("Что помогает цели", "What supports your goal"), "good")
        details.section(root, activity, tr("Что стоит изменить", "What to change"), "changes")
        details.section(root, activity, tr("Почему меняется вес", "Why weight changes"), "weightExplanation")
        details.section(root, activity, tr("Что делать дальше", "Next steps"), "nextSteps")
        details.section(root, activity, tr("Точность выводов", "Confidence and data gaps"), "limitations")
    }

    private fun JSONObject.renderDate(key: String) = UiDateFormat.date(optString(key))

    private fun JSONObject.section(root: LinearLayout, activity: Activity, titleText: String, key: String) {
        // A key may hold either an array or a single value. Array elements and the single value
        // are read with optString, so non-string values become their text form.
        val values = optJSONArray(key)?.let { array -> (0 until array.length()).map(array::optString) }
            ?: listOf(optString(key))
        val visible = values.filter(String::isNotBlank)
        // A section whose entries are all blank is skipped entirely, including its heading.
        if (visible.isEmpty()) return
        paragraph(root, activity, titleText, heading = true)
        visible.forEach { value -> paragraph(root, activity, value) }
    }

    private fun loadDietAnalysis(
        current: Job?,
        dialog: AlertDialog,
        root: LinearLayout,
        owner: LifecycleOwner,
        activity: Activity,
        userId: Long,
    ): Job {
        // While a request is still running, the same Job is returned and the current loading text
        // is kept. This prevents duplicate requests.
        if (current?.isActive == true) return current
        root.removeAllViews()
        paragraph(root, activity, UiLocalizer.ui("Анализирую питание, вес и расход за последние 14 завершённых дней…"))
        paragraph(root, activity, UiLocalizer.ui("Повторное открытие с теми же данными использует сохранённый разбор."))
        // Retry stays hidden during loading. Only the error path shows it again.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.visibility = View.GONE
        return owner.lifecycleScope.launch {
            try {
                val analysis = DietAnalysisApiClient().analyze()
                // Skip the result if the dialog closed or another user signed in meanwhile.
                if (dialog.isShowing && AuthSession.user?.id == userId)
                    renderAnalysis(root, activity, analysis)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // This uses the same dialog-and-user guard as the success path, so a failure for a
                // closed dialog or a previous user changes nothing.
                if (dialog.isShowing && AuthSession.user?.id == userId) {
                    root.removeAllViews()
                    paragraph(root, activity, UiLocalizer.ui("Не удалось получить анализ"), heading = true)
                    paragraph(root, activity, UserErrors.message(error, "diet.analysis"))
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.visibility = View.VISIBLE
                }
            }
        }
    }

}
