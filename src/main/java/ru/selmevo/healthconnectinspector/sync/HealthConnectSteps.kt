/*
 * Reads Health Connect records for a time window page by page, and turns step records into
 * millisecond intervals tagged with their origin package so StepSourcePolicy can choose among
 * sources. The generic read keeps calling readRecords until no page token is returned. The steps
 * overload fixes the record type, and select converts the records and delegates the choice.
 */
package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlin.reflect.KClass

object HealthConnectSteps {
    suspend fun read(client: HealthConnectClient, start: Instant, end: Instant): List<StepsRecord> =
        read(client, start, end, StepsRecord::class)

    // Any record type's pages; HealthConnectDistance reads through it too.
    suspend fun <T : Record> read(
        client: HealthConnectClient,
        start: Instant,
        end: Instant,
        recordType: KClass<T>
    ): List<T> = buildList {
        // Null requests the first page, and each response's token then names the next page.
        var pageToken: String? = null

        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = recordType,
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    pageSize = 1000,
                    pageToken = pageToken
                )
            )
            addAll(response.records)
            // A null token ends the loop, so pages are appended in order; an empty range still
            // costs one request and yields an empty list.
            pageToken = response.pageToken
        } while (pageToken != null)
    }

    fun select(
        records: List<StepsRecord>,
        start: Instant,
        end: Instant
    ): SelectedSteps? = StepSourcePolicy.select(
        records = records.map {
            // Times become epoch milliseconds and the count becomes a Double, and the window
            // bounds are converted the same way, so the policy sees only plain numbers.
            SourceInterval(
                start = it.startTime.toEpochMilli(),
                end = it.endTime.toEpochMilli(),
                source = it.metadata.dataOrigin.packageName,
                value = it.count.toDouble()
            )
        },
        start = start.toEpochMilli(),
        end = end.toEpochMilli()
    )
}
