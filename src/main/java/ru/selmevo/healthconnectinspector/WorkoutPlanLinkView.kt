/*
 * Builds the collapsible cards that compare linked workout plans with one recorded workout. create
 * reads each link's prescription and, if present, the actual distance and duration from the
 * workout JSON, and puts the plan title, planned target and actual figures in a header. Each card
 * also gets a details section that starts hidden and opens or closes on tap. That section is
 * filled by addPrescribedRows, which draws one numbered row per stage or exercise and marks the
 * ones found among the link's completed steps. A fallback instruction text is shown when the
 * prescription has no stages or exercises.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object WorkoutPlanLinkView {
    /**
     * Returns a vertical container with one card per JSON object in links; entries that are not
     * objects are skipped, so an empty array yields an empty container.
     */
    fun create(context: Context, links: JSONArray, actual: JSONObject): LinearLayout {
        // Truncates to whole pixels, e.g. 10 dp at density 2.625 gives 26 px.
        fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
        val isRussian = AppLanguage.currentCode(context) == "ru"
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (index in 0 until links.length()) {
            val link = links.optJSONObject(index) ?: continue
            val prescription = link.optJSONObject("prescription") ?: JSONObject()
            // Blank values and the literal text "null" count as missing. The title falls back from
            // label to type to a localized default.
            val title = prescription.optString("label").takeUnless { it.isBlank() || it == "null" }
                ?: prescription.optString("type").takeUnless { it.isBlank() || it == "null" }
                ?: UiLocalizer.ui("Связанный план")
            val card = LinearLayout(context).apply {
                tag = "workout-plan-link-card"
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(10), context.dp(6), context.dp(10), context.dp(6))
                background = StandardUi.shape(context, 0xFFE7F8F6.toInt(), 10)
            }
            val header = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            header.addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_detail_link)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(context.dp(24), context.dp(24)).apply { marginEnd = context.dp(10) })
            val info = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val titleView = text(context, UiLocalizer.ui("По плану: $title"), 14f, true).apply {
                setTextColor(0xFF007F89.toInt())
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            info.addView(titleView)
            prescription.optString("planTitle").takeUnless { it.isBlank() || it == "null" }?.let { info.addView(text(context, UiLocalizer.ui("План: ") + it, 13f)) }
            // Uses the planned distance from distanceScope first. Otherwise it takes a number
            // before the Cyrillic kilometre suffix in the title, with a comma treated as a decimal
            // point. For example, "5,5 км" gives 5.5 × 1000 = 5500 m.
            val plannedMeters = prescription.optJSONObject("distanceScope")
                ?.optDouble("plannedTotalDistanceMeters")
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?: Regex("""(\d+(?:[.,]\d+)?)\s*км""", RegexOption.IGNORE_CASE)
                    .find(title)?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()?.times(1000.0)
            val actualMeters = actual.optDouble("distance_m").takeIf { it.isFinite() && it > 0.0 }
            if (plannedMeters != null && actualMeters != null) {
                val locale = if (isRussian) Locale.forLanguageTag("ru") else Locale.US
                // Worked example: an actual 5200 m against a planned 5000 m prints "5.20" and
                // "+0.20" (comma decimals in Russian); the signed format makes a shortfall show as
                // negative.
                val delta = (actualMeters - plannedMeters) / 1000.0
                info.addView(text(
                    context,
                    UiLocalizer.ui(
                        "Факт: ${String.format(locale, "%.2f", actualMeters / 1000.0)} км · ${String.format(locale, "%+.2f", delta)} км",
                    ),
                    13f,
                ))
            }
            val plannedMinutes = prescription.optDouble("durationMinutes").takeIf { it.isFinite() && it > 0.0 }
            val actualSeconds = actual.optDouble("duration_seconds").takeIf { it.isFinite() && it > 0.0 }
            // Appends the planned distance only when the title has no kilometre figure of its own
            // (Cyrillic or Latin suffix). A distance parsed from the title therefore never repeats
            // here and falls through to the minutes branch. For example, 10000 m from the scope on
            // a title "Tempo" appends "10.0" km.
            if (plannedMeters != null && !Regex("""\d+(?:[.,]\d+)?\s*(?:км|km)""", RegexOption.IGNORE_CASE).containsMatchIn(title)) {
                val locale = if (isRussian) Locale.forLanguageTag("ru") else Locale.US
                val meters = "%.1f %s".format(locale, plannedMeters / 1000.0, UiLocalizer.ui("км"))
                titleView.append(" · $meters")
            } else if (plannedMinutes != null) titleView.append(" · ${plannedMinutes.toInt()} ${UiLocalizer.ui("мин")}")
            // The actual duration line is shown only when no planned distance exists, so distance
            // plans compare distance and the rest compare time; for example, 754 s prints "12:34".
            if (plannedMeters == null && actualSeconds != null) {
                val seconds = actualSeconds.toInt()
                info.addView(text(context, UiLocalizer.ui("Факт: ") + "%d:%02d".format(seconds / 60, seconds % 60), 13f))
            }
            header.addView(info, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(header, LinearLayout.LayoutParams(-1, -2))

            val stages = prescription.optJSONArray("stages")
            val contextExercises = prescription.optJSONArray("exercises")
            val steps = link.optJSONArray("completedSteps")
            val details = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                visibility = View.GONE
            }
            // Stages or exercises give step rows. Otherwise the details show the prescription's
            // instructions or a localized "no source plan" text.
            if ((stages?.length() ?: 0) > 0 || (contextExercises?.length() ?: 0) > 0) {
                addPrescribedRows(context, details, stages, contextExercises, steps, isRussian, workoutType(actual))
            } else {
                details.addView(text(context, prescription.optString("instructions").takeUnless { it.isBlank() || it == "null" } ?: UiLocalizer.ui("Исходный план не передан"), 15f))
            }
            card.addView(details)
            // Toggles the hidden details by passing the opposite of their current expanded state
            // to Disclosure.
            card.isFocusable = true; card.setOnClickListener { Disclosure.show(details, !Disclosure.isExpanded(details)) }
            root.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(8); bottomMargin = context.dp(8) })
        }
        return root
    }

    /**
     * Stages take precedence over the full exercise list; only when stages is null or empty are
     * exercises drawn.
     */
    private fun addPrescribedRows(context: Context, root: LinearLayout, stages: JSONArray?, all: JSONArray?, completed: JSONArray?, russian: Boolean, workoutType: String) {
        val prescribed = if ((stages?.length() ?: 0) > 0) stages else all
        if (prescribed == null || prescribed.length() == 0) return
        val density = context.resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()
        // Maps completed steps by step_index. A missing index becomes -1 and never matches a row,
        // and for duplicate indices the last entry wins. The key is compared with the row's
        // position in the chosen array.
        val actual = List(completed?.length() ?: 0) { completed?.optJSONObject(it) }.filterNotNull().associateBy {
            it.optInt("step_index", -1)
        }
        root.setPadding(0, dp(8), 0, 0)
        for (index in 0 until prescribed.length()) {
            val step = prescribed.optJSONObject(index) ?: continue
            // Title order is label, then name, then the catalog title for the step id in the
            // current language, then instruction; rows whose result is still blank are skipped.
            val title = step.optString("label").ifBlank { step.optString("name") }.ifBlank {
                ExerciseCatalog.entries.firstOrNull { it.id == step.optString("id") }?.copy(if (russian) "ru" else "en")?.title
                    ?: step.optString("instruction")
            }
            if (title.isBlank()) continue
            val target = buildList {
                step.optDouble("distanceMeters").takeIf { it.isFinite() && it > 0.0 }?.let { meters ->
                    val value = meters / 1000.0
                    // Whole kilometres print without decimals (5000 m gives "5"), others with one
                    // (2500 m gives "2.5", or "2,5" in Russian).
                    add(String.format(if (russian) Locale.forLanguageTag("ru") else Locale.US, if (value % 1.0 == 0.0) "%.0f %s" else "%.1f %s", value, UiLocalizer.ui("км")))
                }
                // Seconds become minutes:seconds, e.g. 90 gives "1:30".
                step.optInt("durationSeconds").takeIf { it > 0 }?.let { add(String.format("%d:%02d", it / 60, it % 60)) }
                val sets = step.optInt("sets"); val min = step.optInt("repsMin"); val max = step.optInt("repsMax")
                // Reps print as a range when the minimum is positive and the maximum is not below
                // it. For example, 3 sets of 8 to 12 gives "3 × 8–12", and equal bounds of 10 give
                // "3 × 10". Otherwise only a localized set count is shown.
                if (sets > 0) add(if (min > 0 && max >= min) "$sets × $min${if (max == min) "" else "–$max"}" else UiLocalizer.ui("$sets подхода"))
                val paceMin = step.optInt("paceMin"); val paceMax = step.optInt("paceMax")
                // Pace bounds are printed as minutes:seconds per kilometre, e.g. 300 and 330 give
                // "5:00–5:30"; both must be positive.
                if (paceMin > 0 && paceMax > 0) add("%d:%02d–%d:%02d %s".format(paceMin / 60, paceMin % 60, paceMax / 60, paceMax % 60, UiLocalizer.ui("/км")))
            }.joinToString(" · ")
            val fact = actual[index]
            val done = fact != null
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(51)
                setPadding(dp(9), dp(4), dp(10), dp(4))
                // The stroke is kept at least 1 px so the border stays visible when dp(1)
                // truncates to zero.
                background = GradientDrawable().apply { setColor(0xFFFFFFFF.toInt()); setStroke(dp(1).coerceAtLeast(1), 0xFF8FCBFF.toInt()); cornerRadius = dp(7).toFloat() }
            }
            row.addView(text(context, (index + 1).toString(), 14f, true).apply {
                gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF138CFF.toInt(), 0xFF087BFA.toInt())).apply { shape = GradientDrawable.OVAL }
            }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(10) })
            row.addView(ImageView(context).apply {
                // Every row uses the same sport icon, derived once from the whole workout rather
                // than from the step.
                setImageDrawable(SportVisuals.drawable(context, workoutType, context.getColor(R.color.brand_blue)))
                scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(30), dp(30)).apply { marginEnd = dp(9) })
            val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
            content.addView(text(context, title, 16f, true).apply { maxLines = 2 })
            if (target.isNotBlank()) content.addView(text(context, UiLocalizer.ui("План: ") + target, 14f).apply { setTextColor(0xFF4D527D.toInt()) })
            // The actual time appears only for a completed step whose seconds value is finite and
            // positive; a step can be marked done without it.
            fact?.optDouble("seconds")?.takeIf { it.isFinite() && it > 0.0 }?.let {
                val seconds = it.toInt()
                content.addView(text(context, UiLocalizer.ui("Факт: ") + String.format("%d:%02d", seconds / 60, seconds % 60), 14f).apply { setTextColor(0xFF4D527D.toInt()) })
            }
            row.addView(content, LinearLayout.LayoutParams(0, -2, 1f))
            if (done) {
                row.addView(ImageView(context).apply { setImageResource(R.drawable.ic_training_completed); scaleType = android.widget.ImageView.ScaleType.FIT_CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginStart = dp(10) })
                // The spoken description is set only for done rows, adding the confirmation phrase
                // to the title.
                row.contentDescription = title + UiLocalizer.ui(". Выполнение подтверждено")
            }
            // The top margin goes on every row after the first, so the first row sits directly
            // under the section padding.
            root.addView(row, LinearLayout.LayoutParams(-1, -2).apply { if (index > 0) topMargin = dp(6) })
        }
    }

    private fun workoutType(json: JSONObject): String {
        // Collects candidate type strings in this fixed field order, dropping blanks and the
        // literal "null", and lets SportTypeCatalog.bestType choose from them.
        val raw = listOf("user_type", "normalized_type", "inferred_type", "exercise_type", "title").map {
            json.optString(it, "").trim()
        }.filter { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        return SportTypeCatalog.bestType(raw)
    }

    private fun text(context: Context, value: String, size: Float, bold: Boolean = false): TextView =
        TextView(context).apply {
            text = value; textSize = size; includeFontPadding = false; setTextColor(context.getColor(R.color.brand_ink))
            typeface = AppTypography.typeface(context, if (bold) 700 else 400)
            // The vertical padding is the display density truncated to pixels, about 1 dp (density
            // 2.75 gives 2 px).
            setPadding(0, resources.displayMetrics.density.toInt(), 0, resources.displayMetrics.density.toInt())
        }
}
