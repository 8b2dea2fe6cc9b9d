/*
 * Carries a conditions text plus optional temperature, precipitation and wind values, each null
 * when absent.
 */
package ru.selmevo.healthconnectinspector.sync

data class CalendarWeather(
    val conditions: String,
    val minTemperatureC: Double?,
    val maxTemperatureC: Double?,
    val precipitationProbabilityPercent: Int?,
    val windMaxKmh: Double?
)
