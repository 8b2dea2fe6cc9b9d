/*
 * Identifies a day's nutrition data by account and date, with value equality.
 */
package ru.selmevo.healthconnectinspector

internal data class NutritionDayKey(val account: Long, val date: String)
