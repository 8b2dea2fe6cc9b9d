/*
 * Turns a dashboard tile scene into a spec with one series, reading one value per history day.
 * Days whose value is null or not finite are skipped, and each day's date string is parsed as an
 * ISO date. The nested spec helper builds all three formatters from one pattern: value with the
 * Russian unit, value with the English unit, and the bare value.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import ru.selmevo.healthconnectinspector.sync.HistoryDayItem

/**
 * The history of one dashboard tile built from history days; null for the weight tile, which has
 * its own dialog with the calorie balance.
 */
internal fun metricHistorySpec(scene: MetricIllustrations.Scene, days: List<HistoryDayItem>): MetricHistorySpec? {
    // LocalDate.parse throws if a day's date is not in ISO form.
    fun points(value: (HistoryDayItem) -> Double?) = days.mapNotNull { day ->
        value(day)?.takeIf { it.isFinite() }?.let { MetricHistoryPoint(LocalDate.parse(day.date), it) }
    }
    // With pattern %.1f and unit h, 7.5 becomes "7.5 h"; the decimal separator follows the default
    // locale.
    fun spec(titleRu: String, titleEn: String, key: String, labelRu: String, labelEn: String, points: List<MetricHistoryPoint>, unitRu: String, unitEn: String, pattern: String, zeroBased: Boolean = true) =
        MetricHistorySpec(
            titleRu = titleRu,
            titleEn = titleEn,
            scene = scene,
            series = listOf(MetricHistorySeries(key, labelRu, labelEn, points, { "$pattern $unitRu".format(it) }, { "$pattern $unitEn".format(it) }, { pattern.format(it) }, zeroBased = zeroBased))
        )
    // Steps and distance are zero on days without data, so zero is left out there.
    return when (scene) {
        MetricIllustrations.Scene.STEPS -> spec("История шагов", "Steps history", "steps", "шаги", "steps",
            points { it.steps.toDouble().takeIf { steps -> steps > 0 } }, "шагов", "steps", "%.0f")
        MetricIllustrations.Scene.SLEEP -> spec("История сна", "Sleep history", "sleep", "сон", "sleep",
            points { it.sleepMinutes?.div(60.0) }, "ч", "h", "%.1f")
        MetricIllustrations.Scene.DISTANCE -> spec("История дистанции", "Distance history", "distance", "км", "km",
            points { (it.distanceM / 1000.0).takeIf { km -> km > 0 } }, "км", "km", "%.1f")
        MetricIllustrations.Scene.RESTING_HEART -> spec("История пульса покоя", "Resting heart rate history", "resting_hr", "уд/мин", "bpm",
            points { it.restingHr }, "уд/мин", "bpm", "%.0f", zeroBased = false)
        MetricIllustrations.Scene.WORKOUT -> spec("История тренировок", "Workout history", "workouts", "тренировки", "workouts",
            points { it.exerciseCount.toDouble() }, "трен.", "workouts", "%.0f")
        MetricIllustrations.Scene.WEIGHT -> null
    }
}
