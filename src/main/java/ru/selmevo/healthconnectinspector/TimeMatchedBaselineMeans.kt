/*
 * Builds time-matched baselines for steps and distance from the previous 28 days, using on each
 * day only the window from local midnight to today's cutoff time, then averages the days that
 * produced a value.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import ru.selmevo.healthconnectinspector.sync.HealthConnectDistance
import ru.selmevo.healthconnectinspector.sync.HealthConnectSteps

internal suspend fun measureTimeMatchedBaselines(
    now: ZonedDateTime,
    zone: ZoneId,
    cutoffTimeOfDay: LocalTime,
    baselineStepRecords: List<StepsRecord>,
    baselineDistanceRecords: List<DistanceRecord>,
): Pair<Double, Double> {
    val baselineSteps = mutableListOf<Double>()
    val baselineDistances = mutableListOf<Double>()

    for (daysBack in 1L..28L) {
        val baselineDate = now.toLocalDate().minusDays(daysBack)
        val from = baselineDate.atStartOfDay(zone).toInstant()
        // For example, a cutoff of 14:30 takes each past day's 00:00–14:30 window in the given
        // zone, so it can be compared with today up to now.
        val to = baselineDate
            .atTime(cutoffTimeOfDay)
            .atZone(zone)
            .toInstant()
        // A null selection leaves that day out of the list, so the mean covers only days that
        // produced a value.
        HealthConnectSteps.select(baselineStepRecords, from, to)?.let {
            baselineSteps += it.count.toDouble()
        }
        HealthConnectDistance.select(baselineDistanceRecords, from, to)?.let {
            baselineDistances += it.meters
        }
    }

    // The pair holds the mean step count first and the mean distance in meters second.
    return TimeMatchedBaseline.measuredMean(baselineSteps) to
        TimeMatchedBaseline.measuredMean(baselineDistances)
}
