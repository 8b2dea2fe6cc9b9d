/*
 * Checks the upload body HealthSyncPayloadBuilder makes for one running session when two apps
 * wrote overlapping data in the same half hour. The session's distance, average heart rate and
 * steps come only from the session's own app. A weight outside the accepted range is left out of
 * the body but still counted, and the heart-rate count takes both apps' samples. The builder reads
 * from the in-memory store through the shadowed client, over a window one hour wider on each side
 * than the session.
 */
package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.healthconnect.InMemoryHealthConnect
import stubs.healthconnect.ShadowHealthConnectClient

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowHealthConnectClient::class])
class HealthSyncPayloadTest {
    private val garmin = "com.garmin.android.apps.connectmobile"
    private val phone = "com.sec.android.app.shealth.phone"
    /**
     * A whole hour 26 hours back keeps the session and its data fully in the past.
     */
    private val start = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(26, ChronoUnit.HOURS)
    private val end = start.plus(30, ChronoUnit.MINUTES)
    /**
     * Every record carries the same auto-recorded watch metadata, so only the package tells the
     * two apps apart.
     */
    private fun meta() = Metadata.autoRecorded(Device(type = Device.TYPE_WATCH))

    @Test
    fun sessionMetricsComeFromTheSessionsOwnSourceAndWeightsOutOfRangeAreLeftOut() = runBlocking {
        val store = InMemoryHealthConnect.reset()
        store.granted += listOf(ExerciseSessionRecord::class, HeartRateRecord::class, DistanceRecord::class, StepsRecord::class, WeightRecord::class)
            .map { HealthPermission.getReadPermission(it) }
        // The session's +05:45 offset is set on its start only.
        store.insertFrom(garmin,
            ExerciseSessionRecord(start, ZoneOffset.ofHoursMinutes(5, 45), end, null, meta(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
            HeartRateRecord(start, null, end, null, listOf(120L, 140L, 160L).mapIndexed { i, bpm -> HeartRateRecord.Sample(start.plusSeconds(60L * i), bpm) }, meta()),
            DistanceRecord(start, null, end, null, Length.meters(5000.0), meta()),
            StepsRecord(start, null, end, null, 4500, meta()),
            WeightRecord(start, null, Mass.kilograms(75.0), meta()),
            WeightRecord(end, null, Mass.kilograms(20.0), meta()))
        // Another app's heart rate and distance in the same half hour.
        store.insertFrom(phone,
            HeartRateRecord(start, null, end, null, listOf(HeartRateRecord.Sample(start.plusSeconds(30), 90L)), meta()),
            DistanceRecord(start, null, end, null, Length.meters(4000.0), meta()))

        val client = HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication())
        // The window runs from an hour before the session to an hour after it.
        val built = HealthSyncPayloadBuilder(RuntimeEnvironment.getApplication(), client).build(start.minusSeconds(3600), end.plusSeconds(3600))

        val body = JSONObject(built.body)
        val session = body.getJSONArray("exerciseSessions").getJSONObject(0)
        // This is the session app's 5000 m, not the other app's 4000 m nor their 9000 m sum.
        assertEquals(5000.0, session.getDouble("distanceM"), 0.001)
        // The mean of the session app's samples is (120 + 140 + 160) / 3 = 140; adding the other
        // app's 90 bpm would give 127.5.
        assertEquals(140.0, session.getDouble("avgHr"), 0.001)
        assertEquals(4500, session.getLong("steps"))
        // The title is the Russian name for the running type.
        assertEquals("Бег", session.getString("title"))
        // +05:45 in minutes: 5 × 60 + 45 = 345.
        assertEquals(345, session.getInt("timezoneOffsetMinutes"))
        assertEquals(1, body.getJSONArray("weights").length())
        // Both weights count as read, but only the 75 kg one reaches the body; 20 kg falls outside
        // the kept range.
        assertEquals(2, built.weightCount)
        // Three samples from the session app plus one from the other app.
        assertEquals(4, built.heartRateSampleCount)
        // Exactly one workout comes back, keyed by the session's start.
        assertEquals(listOf(start), built.workouts.map { it.startedAt })
    }
}
