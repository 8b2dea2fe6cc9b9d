/*
 * Pairs a revision number with a day's JSON text, which may be null.
 */
package ru.selmevo.healthconnectinspector

internal data class NutritionDaySnapshot(val revision: Long, val json: String?)
