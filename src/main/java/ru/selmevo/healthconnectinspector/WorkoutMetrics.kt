/*
 * Turns a workout record held in a JSONObject into display text: a start time as HH:mm and a
 * newline-separated list of metrics in Russian or English. Missing, non-finite or non-positive
 * numbers are skipped, and which metrics appear depends on which values are present and on the
 * activity type.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

import org.json.JSONObject

object WorkoutMetrics {
    fun startTime(row: JSONObject): String {
        // The local timestamp already carries the wall-clock time at position 11 ("yyyy-MM-ddTHH:mm...").
        row.optString("local_started_at").takeIf { it.isNotBlank() && it != "null" }
            ?.let { return it.drop(11).take(5) }
        // Fallback: started_at plus timezone_offset_minutes (0 when absent), e.g. 08:30 with
        // offset 180 gives 11:30. Any parse failure yields "".
        return runCatching {
            // LocalDateTime.parse expects the ISO 'T' separator, so a space-separated value is
            // converted first.
            LocalDateTime.parse(row.getString("started_at").replace(' ', 'T'))
                .plusMinutes(row.optLong("timezone_offset_minutes"))
                .format(DateTimeFormatter.ofPattern("HH:mm"))
        }.getOrDefault("")
    }

    fun lines(row: JSONObject, russian: Boolean): String {
        val locale = if (russian) Locale.forLanguageTag("ru") else Locale.US
        // optDouble returns NaN for absent or non-numeric fields, which isFinite filters out. Zero
        // and negative values also count as absent.
        fun value(name: String): Double? = row.optDouble(name).takeIf { it.isFinite() && it > 0.0 }
        fun label(ru: String, en: String): String = UiLocalizer.ui(ru, en, russian)
        // Both type fields are joined so that a keyword in either one selects the pace or speed
        // branch.
        val type = "${row.optString("normalized_type")} ${row.optString("user_type")}".lowercase()
        val distance = value("distance_m")
        val duration = value("duration_seconds")
        val result = mutableListOf<String>()
        if (distance != null) {
            result += label(UiLocalizer.ui("Расстояние: "), "Distance: ") +
                String.format(locale, "%.2f", distance / 1000.0) +
                label(UiLocalizer.ui(" км"), " km")
        }
        if (duration != null) {
            // Seconds are truncated, and minutes are not rolled into hours: 3725 s shows as 62:05.
            val total = duration.toInt()
            result += label(UiLocalizer.ui("Длительность: "), "Duration: ") + String.format("%d:%02d", total / 60, total % 60)
        }
        if (distance != null && duration != null) {
            if (Regex("run|walk|бег|ходь|swim|плав").containsMatchIn(type)) {
                val swimming = Regex("swim|плав").containsMatchIn(type)
                // Swimming pace is given per 100 m, other activities per km.
                val pace = (duration / distance * if (swimming) 100 else 1000).roundToInt()
                result += label(UiLocalizer.ui("Средний темп: "), "Average pace: ") +
                    String.format("%d:%02d", pace / 60, pace % 60) +
                    if (swimming) label(UiLocalizer.ui(" /100 м"), " /100 m") else label(UiLocalizer.ui(" /км"), " /km")
            } else {
                // The factor 3.6 converts m/s to km/h: 5000 m in 1800 s gives 10.0.
                result += label(UiLocalizer.ui("Средняя скорость: "), "Average speed: ") +
                    String.format(locale, "%.1f", (distance / duration) * 3.6) +
                    label(UiLocalizer.ui(" км/ч"), " km/h")
            }
        }
        value("avg_hr")?.let {
            result += label(UiLocalizer.ui("Средний пульс: "), "Average heart rate: ") + it.roundToInt() +
                label(UiLocalizer.ui(" уд/мин"), " bpm")
        }
        // Energy appears only when there is no distance, and total calories take precedence over
        // active calories.
        if (distance == null) {
            (value("calories_kcal") ?: value("active_calories_kcal"))?.let {
                result += label(UiLocalizer.ui("Энергия: "), "Energy: ") + it.roundToInt() +
                    label(UiLocalizer.ui(" ккал"), " kcal")
            }
        }
        // Returns an empty string when no metric is present.
        return result.joinToString("\n")
    }
}
