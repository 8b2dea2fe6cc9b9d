package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant

object HealthConnectDistance {
    suspend fun read(
        client: HealthConnectClient,
        start: Instant,
        end: Instant
    ): List<DistanceRecord> = buildList {
        var pageToken: String? = null
        // Pages of up to 1000 records, read until no continuation token is returned.
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = DistanceRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    pageSize = 1000,
                    pageToken = pageToken
                )
            )
            addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
    }

    // Distance is taken from the source the step policy picks, see DistanceSourcePolicy.
    fun select(
        records: List<DistanceRecord>,
        start: Instant,
        end: Instant
    ): SelectedDistance? = DistanceSourcePolicy.select(
        records.map {
            SourceInterval(
                start = it.startTime.toEpochMilli(),
                end = it.endTime.toEpochMilli(),
                source = it.metadata.dataOrigin.packageName,
                value = it.distance.inMeters
            )
        },
        start.toEpochMilli(),
        end.toEpochMilli()
    )
}
