/*
 * Checks that the per-day totals DailyAggregateBuilder reads from Health Connect split a record
 * crossing midnight by time, and that steps and distance come from one app's records instead of
 * adding a second app's overlapping ones. The records go into the in-memory store behind the
 * shadowed client. The builder then runs over a two-day range, and its JSON "days" array is read
 * back one day at a time.
 */
package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import java.time.LocalDate
import java.time.ZoneId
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
class DailyAggregateTest {
    @Test
    fun dayTotalsTakeStepsAndDistanceFromTheWatchAndSplitARecordAtMidnight() = runBlocking {
        val zone = ZoneId.systemDefault()
        // Three days back keeps both days of the range wholly in the past.
        val day = LocalDate.now(zone).minusDays(3)
        // Midnight is the border between the two days of the range, and every record starts half
        // an hour before it.
        val midnight = day.plusDays(1).atStartOfDay(zone).toInstant()
        val store = InMemoryHealthConnect.reset()
        // Read permission is granted only for the three record types the test inserts.
        store.granted += listOf(StepsRecord::class, DistanceRecord::class, ActiveCaloriesBurnedRecord::class)
            .map { HealthPermission.getReadPermission(it) }
        // The watch walk runs one hour across midnight; the phone counted more over the same hour.
        store.insertFrom("com.garmin.android.apps.connectmobile",
            StepsRecord(midnight.minusSeconds(1800), null, midnight.plusSeconds(1800), null, 6000, Metadata.manualEntry()),
            DistanceRecord(midnight.minusSeconds(1800), null, midnight.plusSeconds(1800), null, Length.meters(4000.0), Metadata.manualEntry()),
            ActiveCaloriesBurnedRecord(midnight.minusSeconds(1800), null, midnight, null, Energy.kilocalories(150.0), Metadata.manualEntry()))
        // Had the phone app's records been added or preferred, the first day would show 7500 or
        // 4500 steps instead of 3000.
        store.insertFrom("com.android.healthconnect.phone",
            StepsRecord(midnight.minusSeconds(1800), null, midnight.plusSeconds(1800), null, 9000, Metadata.manualEntry()),
            DistanceRecord(midnight.minusSeconds(1800), null, midnight.plusSeconds(1800), null, Length.meters(7000.0), Metadata.manualEntry()))

        val client = HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication())
        // The end is the start of the day after next, so the range holds exactly two local days.
        val result = DailyAggregateBuilder(client).build(day.atStartOfDay(zone).toInstant(), day.plusDays(2).atStartOfDay(zone).toInstant())

        val days = JSONObject(result.json).getJSONArray("days")
        assertEquals(2, result.dayCount)
        val first = days.getJSONObject(0)
        assertEquals(day.toString(), first.getString("date"))
        // 6000 steps over one hour, half of it before midnight: 6000 × 1800 / 3600 = 3000, and the
        // other 3000 fall on the second day.
        assertEquals(3000, first.getLong("steps"))
        // Distance is split the same way: half of 4000 m.
        assertEquals(2000.0, first.getDouble("distanceM"), 0.001)
        // The calories record ends at midnight, so all 150 kcal stay on the first day.
        assertEquals(150.0, first.getDouble("activeCaloriesKcal"), 0.001)
        assertEquals(3000, days.getJSONObject(1).getLong("steps"))
        // A day with no calories record gives JSON null rather than 0.
        assertEquals(JSONObject.NULL, days.getJSONObject(1).get("activeCaloriesKcal"))
    }
}
