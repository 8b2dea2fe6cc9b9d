package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import java.time.Instant
import java.time.temporal.ChronoUnit

object HealthConnectPermissions {
    // The record types the sync reads. The builders skip any type that is not granted.
    internal val syncedTypes = listOf(
        ExerciseSessionRecord::class, SleepSessionRecord::class, RestingHeartRateRecord::class,
        WeightRecord::class, HeartRateRecord::class, SpeedRecord::class, StepsRecord::class,
        DistanceRecord::class, ActiveCaloriesBurnedRecord::class, TotalCaloriesBurnedRecord::class,
        ElevationGainedRecord::class,
    )

    /** One readable synced type is enough to sync; the rest are skipped. */
    fun canSync(granted: Set<String>): Boolean =
        syncedTypes.any { HealthPermission.getReadPermission(it) in granted }

    /**
     * Without the history permission Health Connect serves only the last 30 days, so an earlier
     * start is moved up to that limit.
     */
    fun readableStart(start: Instant, now: Instant, granted: Set<String>): Instant =
        if (HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY in granted) start
        else maxOf(start, now.minus(30, ChronoUnit.DAYS))
}
