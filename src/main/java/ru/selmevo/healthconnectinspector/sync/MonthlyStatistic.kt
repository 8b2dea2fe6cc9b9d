/*
 * Monthly workout totals with optional averages; pace defaults to null when omitted.
 */
package ru.selmevo.healthconnectinspector.sync

data class MonthlyStatistic(
  val month: String,
  val workoutCount: Int,
  val distanceKm: Double,
  val durationHours: Double,
  val averageHeartRate: Int?,
  val averagePaceSecondsPerKm: Int? = null,
)
