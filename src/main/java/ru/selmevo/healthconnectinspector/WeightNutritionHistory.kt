/*
 * Builds the macronutrient charts for the weight screen from per-day history items. points gives
 * the grams of protein, fat and carbs eaten each day. deviations gives how far each day was from
 * its target, in percent. Both skip days with no diary entries, bad values or unparseable dates,
 * and both sort their results by date. hasDiary is true when at least one day has entries.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import ru.selmevo.healthconnectinspector.sync.HistoryDayItem
import ru.selmevo.healthconnectinspector.sync.HistoryNutrition

internal data class WeightNutritionHistory(
    val hasDiary: Boolean,
    val protein: List<MetricHistoryPoint>,
    val fat: List<MetricHistoryPoint>,
    val carbs: List<MetricHistoryPoint>,
    val balance: List<List<MetricHistoryPoint>> = emptyList(),
) {
    companion object {
        /**
         * today only affects which balance points are marked partial; the protein, fat and carbs
         * series ignore it.
         */
        fun from(days: List<HistoryDayItem>, today: LocalDate = LocalDate.now()): WeightNutritionHistory {
            // This filtered list only feeds hasDiary; the series helpers redo the same entryCount
            // check per day.
            val nutrition = days.mapNotNull { it.nutrition?.takeIf { entry -> entry.entryCount > 0 } }
            return WeightNutritionHistory(
                hasDiary = nutrition.isNotEmpty(),
                protein = points(days, { it.proteinComplete }) { it.proteinG },
                fat = points(days, { it.fatComplete }) { it.fatG },
                carbs = points(days, { it.carbsComplete }) { it.carbsG },
                balance = listOf(
                    deviations(days, today, { it.proteinG }, { it.targetProteinG }, { it.proteinComplete }),
                    deviations(days, today, { it.fatG }, { it.targetFatG }, { it.fatComplete }),
                    deviations(days, today, { it.carbsG }, { it.targetCarbsG }, { it.carbsComplete }),
                ),
            )
        }

        private fun points(
            days: List<HistoryDayItem>,
            complete: (HistoryNutrition) -> Boolean,
            value: (HistoryNutrition) -> Double?,
        ): List<MetricHistoryPoint> = days.mapNotNull { item ->
            val nutrition = item.nutrition?.takeIf { it.entryCount > 0 } ?: return@mapNotNull null
            // NaN, infinite and negative amounts are dropped. The third MetricHistoryPoint
            // argument is true when the day is not complete.
            val numericValue = value(nutrition)?.takeIf { it.isFinite() && it >= 0.0 } ?: return@mapNotNull null
            // If the date fails to parse, runCatching returns null and mapNotNull skips that day.
            runCatching { MetricHistoryPoint(LocalDate.parse(item.date), numericValue, !complete(nutrition)) }.getOrNull()
        }.sortedBy { it.date }

        // Percentage deviation of the consumed amount from the target; incomplete or today's days are marked partial.
        private fun deviations(
            days: List<HistoryDayItem>,
            today: LocalDate,
            actual: (HistoryNutrition) -> Double?,
            target: (HistoryNutrition) -> Double?,
            complete: (HistoryNutrition) -> Boolean,
        ): List<MetricHistoryPoint> = days.mapNotNull { item ->
            val nutrition = item.nutrition?.takeIf { it.entryCount > 0 } ?: return@mapNotNull null
            val consumed = actual(nutrition)?.takeIf { it.isFinite() && it >= 0 } ?: return@mapNotNull null
            // The target must be positive to divide by, so days with a zero or missing target
            // produce no point.
            val plan = target(nutrition)?.takeIf { it.isFinite() && it > 0 } ?: return@mapNotNull null
            val date = runCatching { LocalDate.parse(item.date) }.getOrNull() ?: return@mapNotNull null
            // For example, 80 g eaten against a 100 g plan gives (0.8 - 1) * 100 = -20.0, and 130
            // g gives +30.0.
            MetricHistoryPoint(date, (consumed / plan - 1.0) * 100.0, !(complete(nutrition) && date != today))
        }.sortedBy { it.date }
    }
}
