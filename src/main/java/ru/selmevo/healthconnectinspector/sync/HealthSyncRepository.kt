package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.AppConfig
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.data.AppDatabase
import ru.selmevo.healthconnectinspector.data.SyncQueueEntity
import ru.selmevo.healthconnectinspector.data.SyncQueueHeader
import ru.selmevo.healthconnectinspector.data.SyncStateEntity

/**
 * Drives the Health Connect sync. Every batch is queued in Room before it is sent, and the queue is
 * sent oldest first; a batch's checkpoint (the range it covers, or the next changes token) is saved
 * only with the server's acknowledgement, so a batch that could not be sent goes with the next run.
 */
class HealthSyncRepository(context: Context) {
    private val context = context.applicationContext
    private val dao = AppDatabase.get(this.context).syncDao()
    private val api = FitMeApiClient(this.context)

    /**
     * Syncs from the last covered time (less an overlap) to now, or the last week on the first run.
     * history = true fills the gaps of the past year, newest first, and renews the changes tokens.
     */
    suspend fun sync(history: Boolean = false, onProgress: (HealthSyncProgress) -> Unit = {}): SyncResult = syncMutex.withLock {
        val user = AuthSession.user?.id ?: throw IllegalStateException("Not signed in")
        var progress = HealthSyncProgress()
        fun report(next: HealthSyncProgress) {
            progress = next
            onProgress(next)
        }
        // The client reports "records:StepsRecord:…"; the progress text names the record type after a dot.
        val client = HealthConnectAccess.client(context) { operation ->
            report(progress.copy(operation = operation.split(':').take(2).joinToString(".")))
        }
        report(progress.copy(operation = "queued"))
        report(progress.copy(savedBatches = uploadQueued()))
        val granted = client.permissionController.getGrantedPermissions()
        if (!HealthConnectPermissions.canSync(granted)) throw SecurityException("Health Connect read permissions are missing")

        val end = Instant.now()
        val coverage = coverage(user)
        val start = when {
            history -> end.minus(365, ChronoUnit.DAYS)
            coverage.isEmpty() -> end.minus(AppConfig.INITIAL_SYNC_DAYS, ChronoUnit.DAYS)
            else -> minOf(end, coverage.maxOf { it.second }.minus(AppConfig.SYNC_OVERLAP_HOURS, ChronoUnit.HOURS))
        }
        val readableStart = HealthConnectPermissions.readableStart(start, end, granted)
        val windows = if (history) remainingHistoryWindows(readableStart, end, coverage) else syncWindows(readableStart, end).toList()
        val changes = HealthSampleChanges(context, client, dao, user, granted)
        // New tokens are taken before the range import and kept until it completes.
        if (history) changes.initialize(recoverHistory = true)

        val builder = HealthSyncPayloadBuilder(context, client)
        val built = mutableListOf<BuiltPayload>()
        windows.forEachIndexed { index, (windowStart, windowEnd) ->
            report(progress.copy(batch = index + 1, total = windows.size, start = windowStart, end = windowEnd, operation = "read"))
            // Rechecked per session, so a route read for one account is never attached after a switch.
            val payload = builder.build(windowStart, windowEnd, providerCorrectionStart(windowStart, windowEnd, end, history)) {
                AuthSession.user?.id == user
            }
            check(AuthSession.user?.id == user) { "Account changed during health sync" }
            dao.enqueue(SyncQueueEntity(rangeStartMs = windowStart.toEpochMilli(), rangeEndMs = windowEnd.toEpochMilli(), payloadJson = payload.body))
            built += payload
            report(progress.copy(operation = "upload"))
            report(progress.copy(savedBatches = progress.savedBatches + uploadQueued()))
        }

        if (history) {
            changes.completeRangeImport()
        } else if (api.sampleChangesVersion > 0) {
            // Heart rate and speed edits to older records come as changes once the server takes them.
            val moreDue = changes.drain { report(progress.copy(savedBatches = progress.savedBatches + uploadQueued())) }
            changes.initialize()
            if (moreDue) SyncScheduler.enqueueChangesContinuation(context)
        }

        // Whole local days, so a day's totals are never replaced by those of a few hours.
        report(progress.copy(operation = "totals"))
        val zone = ZoneId.systemDefault()
        val totals = DailyAggregateBuilder(client).build(start.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant(), end)
        report(progress.copy(operation = "upload_totals"))
        if (totals.dayCount > 0) api.postDailyAggregates(totals.json)

        val workouts = built.flatMap { it.workouts }.distinctBy { it.id }
        if (workouts.isNotEmpty()) WorkoutGoalNotificationWorker.schedule(context)
        report(progress.copy(operation = "saved"))
        SyncDiagnostics.event(context, "sync.complete", "windows=${windows.size}; history=$history; routesComplete=${built.all { it.routesComplete }}")
        SyncResult(
            rangeStart = readableStart,
            rangeEnd = end,
            exerciseCount = built.sumOf { it.exerciseCount },
            sleepCount = built.sumOf { it.sleepCount },
            latestSleepEndAt = built.mapNotNull { it.lastSleepEndAt }.maxOrNull(),
            rhrCount = built.sumOf { it.restingHeartRateCount },
            heartRateSampleCount = built.sumOf { it.heartRateSampleCount },
            speedSampleCount = built.sumOf { it.speedSampleCount },
            activityIntervalCount = built.sumOf { it.activityIntervalCount },
            dailyAggregateCount = totals.dayCount,
            queueRemaining = dao.queueCount(),
            newWorkouts = workouts,
            historyLimited = readableStart.isAfter(start),
            weightCount = built.sumOf { it.weightCount },
        )
    }

    /**
     * Sends the queue oldest first and returns how many items the server acknowledged. A failed
     * item stays queued with its error and the failure is rethrown.
     */
    suspend fun uploadQueued(): Int = uploadMutex.withLock {
        var sent = 0
        while (true) {
            val user = AuthSession.user?.id ?: break
            val header = dao.getOldestQueued() ?: break
            val checkpoint = try {
                send(user, header)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                dao.markAttemptFailed(header.id, error.toString().take(500))
                throw error
            }
            dao.acknowledgeQueued(header.id, checkpoint)
            HealthDataUpdates.committed(user, header.rangeStartMs, header.rangeEndMs)
            sent++
        }
        sent
    }

    /** Queues a route the user let the app read; it goes with the next upload. */
    suspend fun enqueueExerciseRoute(user: Long, exercise: Long, record: String, pkg: String, start: Instant, end: Instant, points: JSONArray) {
        ExerciseRouteUpload.requireOwner(user, AuthSession.user?.id)
        val route = JSONObject()
            .put("exerciseId", exercise)
            .put("externalRecordId", record)
            .put("packageName", pkg)
            .put("startedAt", start.toString())
            .put("endedAt", end.toString())
            .put("points", points)
        dao.enqueue(SyncQueueEntity(
            rangeStartMs = start.toEpochMilli(),
            rangeEndMs = end.toEpochMilli(),
            payloadJson = JSONObject().put("owner", user).put("exerciseRoutes", JSONArray().put(route)).toString()
        ))
    }

    // Sends one queued item and returns the checkpoint to save with its acknowledgement.
    private suspend fun send(user: Long, header: SyncQueueHeader): SyncStateEntity? {
        val text = QueuedPayloadReader.read(header.payloadBytes) { offset, size -> dao.readQueuedPayloadChunk(header.id, offset, size) }
        val queued = JSONObject(text)
        HealthChangesEnvelope.unwrap(queued)?.let { (body, token) ->
            api.postSync(body, user)
            return token
        }
        if (queued.has("exerciseRoutes")) {
            ExerciseRouteUpload.requireOwner(queued.getLong("owner"), AuthSession.user?.id)
            queued.remove("owner")
            val counts = JSONObject(api.postSync(queued.toString(), user)).optJSONObject("counts")
            ExerciseRouteUpload.requireAcknowledgement(1, counts?.takeIf { it.has("exerciseRoutes") }?.optInt("exerciseRoutes"))
            return null
        }
        api.postSync(text, user)
        val merged = mergeSyncCoverage(coverage(user) + (Instant.ofEpochMilli(header.rangeStartMs) to Instant.ofEpochMilli(header.rangeEndMs)))
        return SyncStateEntity(coverageKey(user), textValue = JSONArray().apply {
            merged.forEach { (from, to) -> put(JSONArray().put(from.toEpochMilli()).put(to.toEpochMilli())) }
        }.toString())
    }

    // The ranges the server has acknowledged, as [[startMs, endMs], …].
    private suspend fun coverage(user: Long): List<Pair<Instant, Instant>> {
        val stored = dao.getState(coverageKey(user))?.textValue?.let(::JSONArray) ?: return emptyList()
        return (0 until stored.length()).map { index ->
            val range = stored.getJSONArray(index)
            Instant.ofEpochMilli(range.getLong(0)) to Instant.ofEpochMilli(range.getLong(1))
        }
    }

    private fun coverageKey(user: Long) = "hc_coverage_v1_$user"

    private companion object {
        // One sync and one uploader at a time across the worker, the alarms and the screens.
        val syncMutex = Mutex()
        val uploadMutex = Mutex()
    }
}
