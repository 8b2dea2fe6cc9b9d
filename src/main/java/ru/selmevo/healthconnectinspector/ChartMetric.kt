/*
 * Lists the chart metrics, each with a Russian title, a unit label (empty for counts) and a colour
 * parsed from hex.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Color

internal enum class ChartMetric(val title: String, val unit: String, val color: Int) {
    WORKOUTS("Количество тренировок", "", Color.parseColor("#2563EB")),
    DISTANCE("Объём", "км", Color.parseColor("#10B981")),
    DURATION("Продолжительность", "ч", Color.parseColor("#F59E0B")),
    HEART_RATE("Средний пульс", "уд/мин", Color.parseColor("#EF4444")),
    PACE("Средний темп", "мин/км", Color.parseColor("#087CFF"))
}
