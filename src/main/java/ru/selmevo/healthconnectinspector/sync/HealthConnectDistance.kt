/*
 * Reads distance records for a range through the shared steps reader, then reduces them to one
 * distance. Each record becomes a millisecond interval with its origin package and meters for
 * DistanceSourcePolicy.
 */
package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import java.time.Instant

object HealthConnectDistance {
    /**
     * The steps reader is reused with the distance record class.
     */
    suspend fun read(client: HealthConnectClient, start: Instant, end: Instant): List<DistanceRecord> =
        HealthConnectSteps.read(client, start, end, DistanceRecord::class)

    // Distance is taken from the source the step policy picks, see DistanceSourcePolicy.
    fun select(records: List<DistanceRecord>, start: Instant, end: Instant): SelectedDistance? = DistanceSourcePolicy.select(
        records.map { SourceInterval(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), it.metadata.dataOrigin.packageName, it.distance.inMeters) },
        start.toEpochMilli(),
        end.toEpochMilli()
    )
}
