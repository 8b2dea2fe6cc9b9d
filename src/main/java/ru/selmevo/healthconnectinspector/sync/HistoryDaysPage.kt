/*
 * Pairs a list of day items with LocalDate bounds, where earliestDate may be null and
 * hasNutritionHistory defaults to false.
 */
package ru.selmevo.healthconnectinspector.sync

import java.time.LocalDate

data class HistoryDaysPage(
    val days: List<HistoryDayItem>,
    val fromDate: LocalDate,
    val endDate: LocalDate,
    val earliestDate: LocalDate?,
    val hasNutritionHistory: Boolean = false,
)
