/*
 * Turns weight readings, daily calorie balances and an optional nutrition diary into a
 * MetricHistorySpec and opens it in MetricHistoryDialog. definition builds the spec: a weight
 * series, a calorie-balance overlay, and macro amount and deviation series only when a diary
 * exists. show adds the paging fields and, when possible, a loadEarlier callback. That callback
 * fetches a 60-day page from HistoryApiClient, converts its days to the same inputs and runs them
 * through definition again. The signed-in account id is read once and rechecked around the fetch.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import java.time.LocalDate
import java.time.ZoneId
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient
import ru.selmevo.healthconnectinspector.sync.HistoryDaysPage

object WeightHistoryDialog {
    internal fun show(
        activity: Activity,
        source: List<WeightPoint>,
        balances: List<MetricHistoryPoint>,
        russian: Boolean,
        nutrition: WeightNutritionHistory? = null,
        history: HistoryDaysPage? = null
    ) {
        // Read once; with no signed-in user or no history page, loadEarlier is null and no earlier
        // pages can be requested.
        val accountId = AuthSession.user?.id
        val spec = definition(activity, source, balances, nutrition)
            .copy(
                historyFrom = history?.fromDate,
                earliestDate = history?.earliestDate,
                loadEarlier = if (accountId != null && history != null) { { date ->
                    // The signed-in account must not change while a page is loading
                    check(AuthSession.user?.id == accountId)
                    // Fetches 60 days relative to date; the check after it throws, discarding the
                    // page, if the account changed during the request.
                    val page = HistoryApiClient().historyPage(60, date)
                    check(AuthSession.user?.id == accountId)
                    // Days without a weight are dropped; each date becomes the start of that day
                    // in the device time zone, tagged with the source "history".
                    val weights = page.days.mapNotNull { day ->
                        day.weightKg?.let { WeightPoint(LocalDate.parse(day.date).atStartOfDay(ZoneId.systemDefault()).toInstant(), it, "history") }
                    }
                    // NaN and infinite balances are dropped so they never reach the overlay.
                    val balance = page.days.mapNotNull { day ->
                        day.calorieBalanceKcal?.takeIf { it.isFinite() }?.let { MetricHistoryPoint(LocalDate.parse(day.date), it, day.calorieBalanceEstimated) }
                    }
                    val historyNutrition = WeightNutritionHistory.from(page.days).let {
                        // hasDiary is also forced on when the page reports nutrition history, so
                        // definition still builds the nutrient sections even if these 60 days have
                        // no diary entries.
                        it.copy(hasDiary = it.hasDiary || page.hasNutritionHistory)
                    }
                    // The returned spec holds only this page's days plus its own historyFrom and
                    // earliestDate.
                    definition(activity, weights, balance, historyNutrition).copy(
                        historyFrom = page.fromDate,
                        earliestDate = page.earliestDate
                    )
                } } else null
            )
        MetricHistoryDialog.show(activity, spec, russian)
    }

    internal fun definition(
        activity: Activity,
        source: List<WeightPoint>,
        balances: List<MetricHistoryPoint>,
        nutrition: WeightNutritionHistory?
    ): MetricHistorySpec {
        val zone = ZoneId.systemDefault()
        // dailyLatest runs in the device zone, and each result is keyed by its local date in that
        // same zone.
        val points = WeightTrend.dailyLatest(source, zone).map {
            MetricHistoryPoint(it.time.atZone(zone).toLocalDate(), it.kg)
        }
        return MetricHistorySpec(
            titleRu = "История веса",
            titleEn = "Weight history",
            scene = MetricIllustrations.Scene.WEIGHT,
            series = listOf(
                MetricHistorySeries(
                    key = "weight",
                    labelRu = "кг",
                    labelEn = "kg",
                    points = points,
                    valueRu = { "%.1f кг".format(it) },
                    valueEn = { "%.1f kg".format(it) },
                    axis = { "%.1f".format(it) }
                )
            ),
            overlay = MetricHistorySeries(
                key = "calorie_balance",
                labelRu = "баланс ккал",
                labelEn = "kcal balance",
                points = balances,
                valueRu = { "%+.0f ккал".format(it) },
                valueEn = { "%+.0f kcal".format(it) },
                axis = { if (kotlin.math.abs(it) < 0.5) "0" else "%+.0f".format(it) }
            ),
            nutrients = nutrition?.takeIf { it.hasDiary }?.let { history ->
                val dark = AppAppearance.dark(activity)
                // Order is protein, fat, carbs; the dark theme gets lighter variants of each
                // color.
                listOf(
                    nutrient("protein", "Белки", "Protein", history.protein, (if (dark) 0xFF52D6AE else 0xFF169A75).toInt()),
                    nutrient("fat", "Жиры", "Fat", history.fat, (if (dark) 0xFFFFC16F else 0xFFE69526).toInt()),
                    nutrient("carbs", "Углеводы", "Carbs", history.carbs, (if (dark) 0xFFCCA4FF else 0xFF9B65D7).toInt())
                )
            },
            onAnalyze = { DietAnalysisDialog.show(activity) },
            nutrientBalance = nutrition?.takeIf { it.hasDiary }?.let { history ->
                val dark = AppAppearance.dark(activity)
                // Deviation series are matched to history.balance by position (0 protein, 1 fat, 2
                // carbs), so a missing entry becomes an empty series; keys are macro_deviation_0
                // to macro_deviation_2.
                listOf("Белки" to "Protein", "Жиры" to "Fat", "Углеводы" to "Carbs").mapIndexed { index, (ru, en) ->
                    val series = MetricHistorySeries(
                        "macro_deviation_${index}", ru, en, history.balance.getOrElse(index) { emptyList() },
                        { "%+.0f%%".format(it) }, { "%+.0f%%".format(it) }, { "%+.0f%%".format(it) }
                    )
                    // Same colors and order as the nutrient list above, so each deviation line
                    // matches its macro.
                    val colors = if (dark) {
                        listOf(0xFF52D6AE, 0xFFFFC16F, 0xFFCCA4FF)
                    } else {
                        listOf(0xFF169A75, 0xFFE69526, 0xFF9B65D7)
                    }
                    MetricHistoryNutrient(series, colors[index].toInt())
                }
            }
        )
    }

    /**
     * Amounts show one decimal in grams while the axis uses whole numbers; omitZero is set on
     * every macro series.
     */
    private fun nutrient(key: String, nameRu: String, nameEn: String, points: List<MetricHistoryPoint>, colorArgb: Int): MetricHistoryNutrient =
        MetricHistoryNutrient(
            MetricHistorySeries(
                key = key,
                labelRu = nameRu, labelEn = nameEn, points = points,
                valueRu = { "%.1f г".format(it) }, valueEn = { "%.1f g".format(it) },
                axis = { "%.0f".format(it) },
                omitZero = true
            ),
            colorArgb
        )
}
