/*
 * The metrics a workout chart can show, each with its button label, chart title, unit and line
 * colour.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Color

internal enum class WorkoutChartMetric(
    val buttonTitle: String,
    val chartTitle: String,
    val unit: String,
    val color: Int,
) {
    HEART_RATE("Пульс", "Пульс во время тренировки", "уд/мин", Color.parseColor("#EF4444")),
    PACE("Темп", "Темп во время тренировки", "мин/км", Color.parseColor("#087BFA")),
}
