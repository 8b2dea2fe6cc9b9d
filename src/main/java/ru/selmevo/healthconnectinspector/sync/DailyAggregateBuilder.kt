/*
 * Builds a JSON document of per-day activity totals for a sync window, with one entry per local
 * calendar day in the device's default time zone. The window start first goes through
 * HealthConnectPermissions.readableStart with the granted permissions. Steps and distance are read
 * once for the whole window and then split per day. Active calories and elevation gain come from
 * Health Connect aggregates keyed by local date. A metric whose read permission is missing, or
 * that has no value, is written as JSON null. The result carries the JSON string and the number of
 * day entries.
 */
package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId

class DailyAggregateBuilder(private val client: HealthConnectClient) {
  suspend fun build(syncStart: Instant, syncEnd: Instant): DailyAggregateBuildResult {
    val zone = ZoneId.systemDefault()
    val grantedPermissions = client.permissionController.getGrantedPermissions()
    val start = HealthConnectPermissions.readableStart(syncStart, Instant.now(), grantedPermissions)
    // An empty window (syncEnd at or before the adjusted start) returns {"days":[]} with a count
    // of 0, before any record is read.
    if (!syncEnd.isAfter(start)) return DailyAggregateBuildResult(JSONObject().put("days", JSONArray()).toString(), 0)

    val steps = if (HealthPermission.getReadPermission(StepsRecord::class) in grantedPermissions) {
      HealthConnectSteps.read(client, start, syncEnd)
    } else {
      emptyList()
    }
    val distance = if (HealthPermission.getReadPermission(DistanceRecord::class) in grantedPermissions) {
      HealthConnectDistance.read(client, start, syncEnd)
    } else {
      emptyList()
    }
    // setOfNotNull drops each metric whose permission is missing. If both are missing, no
    // aggregate call is made and every day gets null calories and elevation.
    val requestedAggregateMetrics = setOfNotNull(
      ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.takeIf { HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class) in grantedPermissions },
      ElevationGainedRecord.ELEVATION_GAINED_TOTAL.takeIf { HealthPermission.getReadPermission(ElevationGainedRecord::class) in grantedPermissions }
    )
    val aggregatesByDate = mutableMapOf<LocalDate, AggregationResult>()

    if (requestedAggregateMetrics.isNotEmpty()) {
      var aggregateStart = start
      // A partial first day is aggregated separately so the daily grouping starts at midnight
      if (start != start.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()) {
        val firstDay = start.atZone(zone).toLocalDate()
        val nextDayStart = firstDay.plusDays(1).atStartOfDay(zone).toInstant()
        // This range ends at whichever comes first, next midnight or syncEnd. Example: start 14:30
        // and end 23:00 on the same day give one aggregate for 14:30–23:00. aggregateStart then
        // moves past syncEnd, so the grouped query below is skipped.
        aggregatesByDate[firstDay] = client.aggregate(
          AggregateRequest(
            metrics = requestedAggregateMetrics,
            timeRangeFilter = TimeRangeFilter.between(start, minOf(nextDayStart, syncEnd))
          )
        )
        aggregateStart = nextDayStart
      }
      if (syncEnd.isAfter(aggregateStart)) {
        // Local date-times make each one-day slice run between local midnights. Each slice's
        // result is stored under its start date, so the loop below can look it up by date.
        client.aggregateGroupByPeriod(
          AggregateGroupByPeriodRequest(
            metrics = requestedAggregateMetrics,
            timeRangeFilter = TimeRangeFilter.between(
              aggregateStart.atZone(zone).toLocalDateTime(),
              syncEnd.atZone(zone).toLocalDateTime()
            ),
            timeRangeSlicer = Period.ofDays(1)
          )
        ).forEach { aggregate ->
          aggregatesByDate[aggregate.startTime.toLocalDate()] = aggregate.result
        }
      }
    }

    val days = JSONArray()
    var date = start.atZone(zone).toLocalDate()
    val endDate = syncEnd.atZone(zone).toLocalDate()
    // Walks the dates from the start's date to syncEnd's date inclusive, and clips each day to the
    // window.
    while (!date.isAfter(endDate)) {
      val periodStart = maxOf(start, date.atStartOfDay(zone).toInstant())
      val periodEnd = minOf(date.plusDays(1).atStartOfDay(zone).toInstant(), syncEnd)
      // If syncEnd falls exactly at local midnight, the last date has a zero-length period and is
      // skipped.
      if (periodEnd.isAfter(periodStart)) {
        val aggregate = aggregatesByDate[date]
        val daySteps = HealthConnectSteps.select(steps, periodStart, periodEnd)
        val distanceMeters = HealthConnectDistance.select(distance, periodStart, periodEnd)
        val calories = aggregate?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
        val elevation = aggregate?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)
        days.put(
          JSONObject().apply {
            put("date", date.toString())
            put("timezone", zone.id)
            put("periodStart", periodStart.toString())
            put("periodEnd", periodEnd.toString())
            // A null selection is written as JSON null rather than 0, so a missing value stays
            // apart from a real zero.
            put("steps", daySteps?.count ?: JSONObject.NULL)
            put("distanceM", distanceMeters?.meters ?: JSONObject.NULL)
            put("activeCaloriesKcal", calories?.inKilocalories ?: JSONObject.NULL)
            put("elevationGainM", elevation?.inMeters ?: JSONObject.NULL)
          }
        )
      }
      date = date.plusDays(1)
    }

    // The count is the number of entries actually added, so skipped zero-length days are not
    // counted.
    return DailyAggregateBuildResult(
      JSONObject().put("days", days).toString(),
      days.length()
    )
  }
}
