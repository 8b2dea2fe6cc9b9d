package ru.selmevo.healthconnectinspector

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.HealthConnectAccess
import ru.selmevo.healthconnectinspector.sync.HealthConnectDistance
import ru.selmevo.healthconnectinspector.sync.HealthConnectSteps
import ru.selmevo.healthconnectinspector.sync.StepSourcePolicy

/**
 * Today's steps and distance read straight from Health Connect, which is fresher than the last
 * sync; each comes with the source it was taken from, as the server sends them.
 */
internal suspend fun MainActivity.applyCurrentActivityFromHealthConnect(context: JSONObject) {
    val zone = ZoneId.systemDefault()
    val now = Instant.now()
    val start = LocalDate.now(zone).atStartOfDay(zone).toInstant()
    val client = HealthConnectAccess.client(this)
    val steps = HealthConnectSteps.select(HealthConnectSteps.read(client, start, now), start, now)
    val distance = HealthConnectDistance.select(HealthConnectDistance.read(client, start, now), start, now)
    val activity = context.optJSONObject("activity") ?: JSONObject().also { context.put("activity", it) }
    // Only a better-ranked source, or the server's own (it sends no coverage), replaces the server's values.
    val shown = activity.optJSONObject("stepsSource")?.optString("packageName")
    if (steps != null && !StepSourcePolicy.canReplace(steps.source, steps.coveredMillis, shown, StepSourcePolicy.rank(shown.orEmpty()), 0L)) return
    steps?.let { activity.put("steps", it.count).put("stepsSource", JSONObject().put("packageName", it.source)) }
    distance?.let { activity.put("distanceM", it.meters).put("distanceSource", JSONObject().put("packageName", it.source)) }
}

/**
 * Measures the usual steps and distance of the last 28 days up to this time of day, so a morning
 * is not compared with whole days; [onDone] shows them once they are known.
 */
internal fun MainActivity.refreshMetricBaselines(onDone: () -> Unit) {
    val user = AuthSession.user?.id ?: return
    scope.launch {
        try {
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            val from = now.toLocalDate().minusDays(28).atStartOfDay(zone).toInstant()
            val to = now.toLocalDate().atStartOfDay(zone).toInstant()
            val client = HealthConnectAccess.client(this@refreshMetricBaselines)
            val (steps, distance) = measureTimeMatchedBaselines(
                now, zone, now.toLocalTime(), HealthConnectSteps.read(client, from, to), HealthConnectDistance.read(client, from, to)
            )
            if (AuthSession.user?.id != user) return@launch
            homeBaselines = JSONObject().put("user", user).put("date", now.toLocalDate().toString()).apply {
                // NaN means no measured day; it is left out rather than stored.
                if (steps.isFinite()) put("steps", steps)
                if (distance.isFinite()) put("distanceM", distance)
            }
            onDone()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            RemoteDiagnostics.record("home.baselines.failure", error)
        }
    }
}
