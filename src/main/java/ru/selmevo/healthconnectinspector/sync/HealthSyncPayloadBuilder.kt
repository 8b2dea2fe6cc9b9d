/*
 * Turns Health Connect records into JSON bodies for a sync. build reads every record type for a
 * window, derives per-workout metrics from same-origin data, and returns one serialized payload
 * with its counts. buildSampleChanges makes a smaller body carrying heart-rate or speed samples
 * and deletions. build stores the granted permissions and the earliest readable instant in two
 * fields before reading anything, because readAll checks both. Both bodies use the same
 * source-key, source, device and time-format helpers, so a package name maps to the same key in
 * either body.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds a context for the shared-preferences device id and a client for permissions and reads.
 * Permission state is kept in mutable fields that each build call overwrites.
 */
internal class HealthSyncPayloadBuilder(
    private val context: Context,
    private val client: HealthConnectClient,
) {
    /**
     * Until build assigns it, this set is empty, so readAll returns an empty list for every type.
     */
    private var grantedPermissions: Set<String> = emptySet()
    /**
     * Instant.MIN means reads are not clipped. build replaces it before its first read.
     */
    private var minimumReadableTime: Instant = Instant.MIN

    /**
     * Runs on the default dispatcher. Sleep and resting heart rate are read from
     * providerCorrectionStart, which defaults to start. The route lambda is asked once here and
     * again for each session.
     */
    suspend fun build(start: Instant, end: Instant, providerCorrectionStart: Instant = start, canReadExerciseRoutes: () -> Boolean = { false }): BuiltPayload = withContext(Dispatchers.Default) {
        val capturedAt = Instant.now()
        // This must happen before any readAll call, because readAll filters on this set.
        grantedPermissions = client.permissionController.getGrantedPermissions()
        // The result is stored so that readAll and the snapshot window both clip their start to
        // it.
        minimumReadableTime = HealthConnectPermissions.readableStart(Instant.MIN, Instant.now(), grantedPermissions)
        val canReadRoutes = canReadExerciseRoutes()
        // Sessions are read first because their bounds widen the window used for every activity
        // metric below.
        val exerciseSessions = readAll(ExerciseSessionRecord::class, start, end)
        val sleepSessions = readAll(SleepSessionRecord::class, providerCorrectionStart, end)
        // A session that starts before start, as the read returned it, pulls the window back. For
        // example, a session beginning 30 minutes before start makes heart rate, speed, steps and
        // the other metrics be read from 30 minutes earlier.
        val activityStart = minOf(start, exerciseSessions.minOfOrNull { it.startTime } ?: start)
        val activityEnd = maxOf(end, exerciseSessions.maxOfOrNull { it.endTime } ?: end)
        val resting = readAll(RestingHeartRateRecord::class, providerCorrectionStart, end)
        val weightReadable = HealthPermission.getReadPermission(WeightRecord::class) in grantedPermissions
        // Weights use the plain start..end window, not the widened activity window.
        val weightRecords = if (weightReadable) readAll(WeightRecord::class, start, end) else emptyList()
        val heart = readAll(HeartRateRecord::class, activityStart, activityEnd)
        val speed = readAll(SpeedRecord::class, activityStart, activityEnd)
        val steps = readAll(StepsRecord::class, activityStart, activityEnd)
        val distance = readAll(DistanceRecord::class, activityStart, activityEnd)
        val active = readAll(ActiveCaloriesBurnedRecord::class, activityStart, activityEnd)
        // Total calories are read only when their permission is granted; otherwise the list is
        // empty.
        val totalEnergy = if (HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class) in grantedPermissions) readAll(TotalCaloriesBurnedRecord::class, activityStart, activityEnd) else emptyList()
        val elevation = readAll(ElevationGainedRecord::class, activityStart, activityEnd)
        // buildSet drops duplicate package names and keeps first-seen order. This set becomes the
        // payload's sources array.
        val sourceApps = buildSet {
            exerciseSessions.forEach { add(it.metadata.dataOrigin.packageName) }
            sleepSessions.forEach { add(it.metadata.dataOrigin.packageName) }
            resting.forEach { add(it.metadata.dataOrigin.packageName) }
            heart.forEach { add(it.metadata.dataOrigin.packageName) }
            speed.forEach { add(it.metadata.dataOrigin.packageName) }
            steps.forEach { add(it.metadata.dataOrigin.packageName) }
            distance.forEach { add(it.metadata.dataOrigin.packageName) }
            active.forEach { add(it.metadata.dataOrigin.packageName) }
            totalEnergy.forEach { add(it.metadata.dataOrigin.packageName) }
            elevation.forEach { add(it.metadata.dataOrigin.packageName) }
            weightRecords.forEach { add(it.metadata.dataOrigin.packageName) }
        }
        // Receives the same key function that the samples use, so origin keys in its output match
        // the sample entries.
        val sampleProvenance = HealthSampleProvenance(::sourceKey)
        // These are lazy sequences of (package, time, value) triples. Each consumer, once per
        // session and once in the final count, walks the records again.
        val hrSamples = heart.asSequence().flatMap { record ->
            record.samples.asSequence().map { sample -> Triple(record.metadata.dataOrigin.packageName, sample.time, sample.beatsPerMinute) }
        }
        val speedSamples = speed.asSequence().flatMap { record ->
            record.samples.asSequence().map { sample -> Triple(record.metadata.dataOrigin.packageName, sample.time, sample.speed.inMetersPerSecond) }
        }
        // Counts interval records across all origins. It is reported in the result, not in the
        // JSON.
        val activityIntervalCount = steps.size + distance.size + active.size + totalEnergy.size + elevation.size
        // Starts true and is cleared by any session whose route is not exported under the
        // conditions below.
        var routesComplete = true
        // Keeps weights from 30 to 350 kg measured no more than 300 seconds past the current time.
        // The result's weight count still uses the unfiltered list.
        val readableWeights = weightRecords.filter {
            it.weight.inKilograms in 30.0..350.0 && it.time <= Instant.now().plusSeconds(300)
        }
        // The body object is created with the weights array, and the other sections are added to
        // it in order.
        val workoutBodyJson = JSONObject().put("weights", JSONArray().apply {
            readableWeights.forEach { put(JSONObject()
                .put("sourceKey", sourceKey(it.metadata.dataOrigin.packageName))
                .put("externalRecordId", it.metadata.id)
                .put("measuredAt", mariaDbTime(it.time))
                .put("weightKg", it.weight.inKilograms)) }
        })
        val device = JSONObject()
        // The same id is reused across payloads once it has been stored; see
        // getOrCreateDeviceUuid.
        device.put("deviceUuid", getOrCreateDeviceUuid())
        device.put("manufacturer", Build.MANUFACTURER)
        device.put("model", Build.MODEL)
        device.put("androidVersion", Build.VERSION.RELEASE)
        device.put("appVersion", "0.4.88")
        workoutBodyJson.put("device", device)
        val sources = JSONArray()
        sourceApps.forEach { packageName -> sources.put(sourceJson(packageName)) }
        workoutBodyJson.put("sources", sources)
        val exerciseArray = JSONArray()
        val workouts = mutableListOf<SyncedWorkout>()
        var routePoints = 0
        // Each session gets its metrics only from data that overlaps it, and the session's own
        // package decides ownership.
        exerciseSessions.forEach { record ->
            val from = record.startTime
            val to = record.endTime
            val ownerPackage = record.metadata.dataOrigin.packageName
            // Keeps heart samples from the session's package whose time lies within [start, end],
            // both ends included. Two samples at the same instant count once, and the first one
            // wins. The bpm values feed the avg, min and max below.
            val heartRates = hrSamples.filter { (owner, time, _) -> owner == ownerPackage && !time.isBefore(from) && !time.isAfter(to) }.distinctBy { it.second }.map { it.third }.toList()
            // Distance intervals from every origin that overlap the session are passed in,
            // together with the owner package. The null result means no distance field.
            val distanceMeters = WorkoutOriginMetrics.total(
                distance.filter { it.startTime < to && it.endTime > from }
                    .map { SourceInterval(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), it.metadata.dataOrigin.packageName, it.distance.inMeters) },
                from.toEpochMilli(),
                to.toEpochMilli(),
                ownerPackage,
            )
            // Only the owner's step records are offered. A null result leaves the steps field out
            // and counts as 0 steps for title inference.
            val ownSteps = HealthConnectSteps.select(
                steps.filter { it.metadata.dataOrigin.packageName == ownerPackage },
                from,
                to,
            )
            // Active calories are filtered to the owner package before the overlap test, unlike
            // distance and elevation.
            val activeEnergy = WorkoutOriginMetrics.total(
                active.filter { it.metadata.dataOrigin.packageName == ownerPackage }
                    .filter { it.startTime < to && it.endTime > from }
                    .map { SourceInterval(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), it.metadata.dataOrigin.packageName, it.energy.inKilocalories) },
                from.toEpochMilli(),
                to.toEpochMilli(),
                ownerPackage,
            )
            // Like distance, elevation intervals from all origins that overlap the session are
            // passed along with the owner package.
            val ownElevation = WorkoutOriginMetrics.total(
                elevation.filter { it.startTime < to && it.endTime > from }
                    .map { SourceInterval(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), it.metadata.dataOrigin.packageName, it.elevation.inMeters) },
                from.toEpochMilli(),
                to.toEpochMilli(),
                ownerPackage,
            )
            // This is fractional seconds: 1,234,567 ms gives 1234.567. Sleep sessions below use
            // integer seconds instead.
            val durationSeconds = (record.endTime.toEpochMilli() - record.startTime.toEpochMilli()) / 1000.0
            // A title that is blank after trimming falls through to inference. Missing distance or
            // steps are passed as 0.
            val inferredTitle = record.title?.trim()?.takeIf { it.isNotEmpty() } ?: inferredWorkoutTitle(record, distanceMeters ?: 0.0, ownSteps?.count ?: 0L, durationSeconds)
            // The returned workout list uses the same inferred title and normalized type as the
            // JSON.
            workouts.add(SyncedWorkout(record.metadata.id, inferredTitle, normalizeExerciseType(record), record.startTime, record.endTime, record.metadata.dataOrigin.packageName))
            val sessionJson = JSONObject()
            // Route points across all sessions of one payload are capped at 100,000.
            if (canReadRoutes && canReadExerciseRoutes()) {
                val routeJson = HealthConnectRouteExport.points(record)
                // The cap is cumulative. With 99,500 points already exported, a route of 600
                // points gives 100,100, which exceeds 100,000, so that route is skipped.
                if (routeJson != null && routeJson.length() > 0 && routePoints + routeJson.length() <= 100_000) {
                    sessionJson.put("healthConnectRoute", routeJson)
                    routePoints += routeJson.length()
                } else if (record.exerciseRouteResult is ExerciseRouteResult.ConsentRequired ||
                    record.exerciseRouteResult is ExerciseRouteResult.Data && (routeJson == null || routePoints + routeJson.length() > 100_000)
                ) {
                    // Only a route that needs consent, or route data that came back null or over
                    // the cap, clears the flag. A session with no route leaves it unchanged.
                    routesComplete = false
                }
            } else {
                // Clearing the flag whenever route reading is off marks any payload with at least
                // one session as route-incomplete.
                routesComplete = false
            }
            // JSONObject.NULL writes an explicit null, because putting a Kotlin null would remove
            // the key instead.
            exerciseArray.put(sessionJson
                .put("sourceKey", sourceKey(record.metadata.dataOrigin.packageName))
                .put("externalRecordId", record.metadata.id)
                .put("clientRecordId", record.metadata.clientRecordId ?: JSONObject.NULL)
                .put("exerciseType", record.exerciseType)
                .put("normalizedType", normalizeExerciseType(record) ?: JSONObject.NULL)
                .put("startedAt", mariaDbTime(record.startTime))
                .put("endedAt", mariaDbTime(record.endTime))
                .put("timezoneOffsetMinutes", offsetMinutes(record.startZoneOffset, record.startTime))
                .put("title", inferredTitle ?: JSONObject.NULL)
                .put("notes", record.notes ?: JSONObject.NULL)
                .put("durationSeconds", durationSeconds)
                .also {
                    // Each derived metric is written only when it exists, so absent metrics are
                    // missing keys, not zeros or nulls.
                    if (distanceMeters != null) it.put("distanceM", distanceMeters)
                    if (heartRates.isNotEmpty()) {
                        // The average of the Long bpm values is a Double. For example, 120, 130
                        // and 141 give 130.333.
                        it.put("avgHr", heartRates.average())
                        it.put("minHr", heartRates.minOrNull())
                        it.put("maxHr", heartRates.maxOrNull())
                    }
                    if (activeEnergy != null) it.put("activeCaloriesKcal", activeEnergy)
                    if (ownSteps != null) it.put("steps", ownSteps.count)
                    if (ownElevation != null) it.put("elevationGainM", ownElevation)
                }
                .put("sourcePayload", JSONObject().also {
                    // The measurement device object appears only when the record carries device
                    // metadata. Its manufacturer and model are added only when present.
                    val devicePayload = record.metadata.device
                    if (devicePayload != null) {
                        it.put("measurementDevice", JSONObject()
                            .put("deviceType", devicePayload.type)
                            .apply {
                                devicePayload.manufacturer?.let { value -> put("manufacturer", value) }
                                devicePayload.model?.let { value -> put("model", value) }
                            })
                    }
                    it.put("metricDerivation", "own_origin_intervals_v1")
                    // This is true for route data and for a consent-required route alike, whether
                    // or not any points were exported above.
                    it.put("hasExerciseRoute", record.exerciseRouteResult is ExerciseRouteResult.Data || record.exerciseRouteResult is ExerciseRouteResult.ConsentRequired)
                    it.put("recordingMethod", record.metadata.recordingMethod)
                    it.put("packageName", record.metadata.dataOrigin.packageName)
                    it.put("exerciseType", record.exerciseType)
                    it.put("normalizedType", normalizeExerciseType(record) ?: JSONObject.NULL)
                }))
        }
        workoutBodyJson.put("exerciseSessions", exerciseArray)
        val sleepArray = JSONArray()
        // Sleep sessions are listed without derived metrics. The duration uses integer division,
        // so 90,500 ms becomes 90 seconds.
        sleepSessions.forEach { record ->
            sleepArray.put(JSONObject()
                .put("sourceKey", sourceKey(record.metadata.dataOrigin.packageName))
                .put("externalRecordId", record.metadata.id)
                .put("startedAt", mariaDbTime(record.startTime))
                .put("endedAt", mariaDbTime(record.endTime))
                .put("timezoneOffsetMinutes", offsetMinutes(record.startZoneOffset, record.startTime))
                .put("durationSeconds", (record.endTime.toEpochMilli() - record.startTime.toEpochMilli()) / 1000)
                .put("sourcePayload", JSONObject().apply {
                    put("clientRecordId", record.metadata.clientRecordId ?: JSONObject.NULL)
                    put("recordingMethod", record.metadata.recordingMethod)
                    put("packageName", record.metadata.dataOrigin.packageName)
                }))
        }
        workoutBodyJson.put("sleepSessions", sleepArray)
        val restingArray = JSONArray()
        // Each resting reading becomes a flat object with its key, time and bpm.
        resting.forEach { restingArray.put(JSONObject().put("sourceKey", sourceKey(it.metadata.dataOrigin.packageName)).put("measuredAt", mariaDbTime(it.time)).put("bpm", it.beatsPerMinute)) }
        workoutBodyJson.put("restingHeartRate", restingArray)

        // Each heart sample carries the index that the provenance helper returned for its parent
        // record. The helper's collected output is written later as sampleRecords.
        val heartRateSamples = JSONArray()
        heart.forEach { record ->
            val recordIndex = sampleProvenance.record("hr", record.metadata, record.startTime, record.endTime)
            record.samples.forEach { sample ->
                heartRateSamples.put(JSONObject()
                    .put("sourceKey", sourceKey(record.metadata.dataOrigin.packageName))
                    .put("recordIndex", recordIndex)
                    .put("measuredAt", mariaDbTime(sample.time))
                    .put("bpm", sample.beatsPerMinute))
            }
        }
        workoutBodyJson.put("heartRateSamples", heartRateSamples)
        val speedSampleJson = JSONArray()
        speed.forEach { record ->
            val recordIndex = sampleProvenance.record("speed", record.metadata, record.startTime, record.endTime)
            record.samples.forEach { sample ->
                speedSampleJson.put(JSONObject()
                    .put("sourceKey", sourceKey(record.metadata.dataOrigin.packageName))
                    .put("recordIndex", recordIndex)
                    .put("measuredAt", mariaDbTime(sample.time))
                    .put("speedMps", sample.speed.inMetersPerSecond))
            }
        }
        workoutBodyJson.put("speedSamples", speedSampleJson)
        // Written after both sample loops, so both the heart and speed records have been
        // registered.
        workoutBodyJson.put("sampleOrigins", sampleProvenance.origins)
        workoutBodyJson.put("sampleRecords", sampleProvenance.records)
        val snapshots = JSONArray()
        // The snapshot start is clipped to the readable start, so a snapshot never claims time
        // that could not be read.
        val snapshotStart = maxOf(activityStart, minimumReadableTime)
        val snapshotSeconds = Duration.between(snapshotStart, activityEnd).seconds
        // A snapshot is written only when the window is positive and at most 8 days, which is
        // 691,200 seconds. A 9-day window, at 777,600 seconds, produces none.
        if (activityEnd.isAfter(snapshotStart) && snapshotSeconds <= 8 * 24 * 60 * 60) {
            // Each kind whose read permission is granted gets one entry marked complete, covering
            // the whole window with the capture time taken when build began.
            listOf("hr" to HeartRateRecord::class, "speed" to SpeedRecord::class).forEach { (kind, type) ->
                if (HealthPermission.getReadPermission(type) in grantedPermissions) {
                    snapshots.put(JSONObject().put("kind", kind).put("complete", true)
                        .put("from", mariaDbTime(snapshotStart)).put("to", mariaDbTime(activityEnd))
                        .put("capturedAt", mariaDbTime(capturedAt)))
                }
            }
        }
        workoutBodyJson.put("sampleSnapshots", snapshots)
        val activityIntervals = JSONArray()
        // The local helper turns a package name into its key so that every interval shares one
        // format.
        fun appendInterval(pkg: String, metric: String, from: Instant, to: Instant, value: Double, unit: String) {
            activityIntervals.put(intervalJson(sourceKey(pkg), metric, from, to, value, unit))
        }
        // Every interval record from every origin is listed here, not only the owner's, grouped by
        // metric in this fixed order.
        steps.forEach { appendInterval(it.metadata.dataOrigin.packageName, "steps", it.startTime, it.endTime, it.count.toDouble(), "count") }
        distance.forEach { appendInterval(it.metadata.dataOrigin.packageName, "distance", it.startTime, it.endTime, it.distance.inMeters, "m") }
        active.forEach { appendInterval(it.metadata.dataOrigin.packageName, "active_calories", it.startTime, it.endTime, it.energy.inKilocalories, "kcal") }
        totalEnergy.forEach { appendInterval(it.metadata.dataOrigin.packageName, "total_calories", it.startTime, it.endTime, it.energy.inKilocalories, "kcal") }
        elevation.forEach { appendInterval(it.metadata.dataOrigin.packageName, "elevation_gain", it.startTime, it.endTime, it.elevation.inMeters, "m") }
        workoutBodyJson.put("activityIntervals", activityIntervals)
        val workoutBody = workoutBodyJson.toString()
        // This is null when no sleep was read.
        val lastSleepEndAt = sleepSessions.maxOfOrNull { it.endTime }
        // The sample counts include every sample of every record, including same-instant
        // duplicates that the per-session heart-rate filter drops.
        BuiltPayload(workoutBody, exerciseSessions.size, workouts, sleepSessions.size, lastSleepEndAt, resting.size, hrSamples.count(), speedSamples.count(), activityIntervalCount, routesComplete, weightRecords.size)
    }

    /**
     * Lowercases the title and notes with the root locale. A keyword match, including a Cyrillic
     * one, returns freediving before the integer code is checked. For example, code 59 with
     * "Apnea" in the title gives freediving, not diving. Codes not listed return null.
     */
    private fun normalizeExerciseType(record: ExerciseSessionRecord): String? {
        val text = buildList { record.title?.let(::add); record.notes?.let(::add) }.joinToString(" ").lowercase(Locale.ROOT)
        if (text.contains("апноэ") || text.contains("apnea") || text.contains("freediv") || text.contains("free div")) return "freediving"
        return when (record.exerciseType) {
            59 -> "diving"
            56 -> "running"
            57 -> "running_treadmill"
            79 -> "walking"
            81 -> "weightlifting"
            70 -> "strength_training"
            73 -> "swimming_open_water"
            74 -> "swimming_pool"
            60 -> "skating"
            61 -> "skiing"
            62 -> "snowboarding"
            else -> null
        }
    }

    /**
     * A normalized type maps to a fixed Russian title. Without a type, the running title is chosen
     * only from pace and cadence. For example, 1,800 s, 5,000 m and 5,000 steps give 2.78 m/s and
     * about 166.7 steps per minute, both within range. Any other case returns null.
     */
    private fun inferredWorkoutTitle(record: ExerciseSessionRecord, distanceM: Double = 0.0, steps: Long = 0L, durationSeconds: Double = 0.0): String? {
        val normalized = normalizeExerciseType(record)
        normalized?.let { return when (it) {
            "freediving" -> "Фридайвинг"
            "diving" -> "Дайвинг"
            "snowboarding" -> "Сноуборд"
            "skiing" -> "Лыжная тренировка"
            "swimming_open_water" -> "Плавание на открытой воде"
            "swimming_pool" -> "Плавание в бассейне"
            "weightlifting" -> "Тяжёлая атлетика"
            "strength_training" -> "Силовая тренировка"
            "walking" -> "Ходьба"
            "running_treadmill" -> "Бег на дорожке"
            "running" -> "Бег"
            "skating" -> "Катание на коньках"
            else -> null
        } }
        // Without a known type, running is inferred from pace and cadence.
        if (durationSeconds >= 300 && distanceM >= 800 && steps > 0) {
            val speed = distanceM / durationSeconds
            val cadence = steps * 60.0 / durationSeconds
            if (speed in 1.8..6.5 && cadence in 100.0..220.0) return "Бег"
        }
        return null
    }

    /**
     * Builds one activity interval with its key, metric name, UTC bounds, numeric value and unit
     * label.
     */
    private fun intervalJson(sourceKey: String, metric: String, start: Instant, end: Instant, value: Double, unit: String) = JSONObject()
        .put("sourceKey", sourceKey).put("metricType", metric)
        .put("startedAt", mariaDbTime(start)).put("endedAt", mariaDbTime(end))
        .put("value", value).put("unit", unit)

    /**
     * kind must be "hr" or "speed", and every record must match it. A mismatch fails require, and
     * any other record type fails with an error. Deleted ids are tagged with the same kind.
     */
    internal fun buildSampleChanges(kind: String, records: List<Record>, deletions: List<String>): String {
        require(kind == "hr" || kind == "speed")
        val provenance = HealthSampleProvenance(::sourceKey)
        // The linked set keeps packages unique in first-seen order for the sources array.
        val heart = JSONArray(); val speed = JSONArray(); val apps = linkedSetOf<String>()
        records.forEach { record ->
            apps += record.metadata.dataOrigin.packageName
            when (record) {
                is HeartRateRecord -> {
                    require(kind == "hr")
                    val recordIndex = provenance.record(kind, record.metadata, record.startTime, record.endTime)
                    record.samples.forEach { heart.put(JSONObject()
                        .put("sourceKey", sourceKey(record.metadata.dataOrigin.packageName))
                        .put("recordIndex", recordIndex)
                        .put("measuredAt", mariaDbTime(it.time)).put("bpm", it.beatsPerMinute)) }
                }
                is SpeedRecord -> {
                    require(kind == "speed")
                    val recordIndex = provenance.record(kind, record.metadata, record.startTime, record.endTime)
                    record.samples.forEach { speed.put(JSONObject()
                        .put("sourceKey", sourceKey(record.metadata.dataOrigin.packageName))
                        .put("recordIndex", recordIndex)
                        .put("measuredAt", mariaDbTime(it.time))
                        .put("speedMps", it.speed.inMetersPerSecond)) }
                }
                else -> error("Unsupported sample change")
            }
        }
        val body = JSONObject()
        // The device block matches the main payload's device block, so both bodies identify the
        // same device.
        val device = JSONObject().put("deviceUuid", getOrCreateDeviceUuid()).put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL).put("androidVersion", Build.VERSION.RELEASE).put("appVersion", "0.4.88")
        body.put("device", device)
        val sources = JSONArray()
        apps.forEach { sources.put(sourceJson(it)) }
        body.put("sources", sources).put("sampleOrigins", provenance.origins)
        body.put("sampleRecords", provenance.records).put("heartRateSamples", heart).put("speedSamples", speed)
        val deletionItems = JSONArray(); deletions.forEach { deletionItems.put(JSONObject().put("kind", kind).put("externalRecordId", it)) }
        body.put("sampleDeletions", deletionItems)
        return body.toString()
    }

    /**
     * One fixed package name gets a literal key. Any other package gets "pkg_" plus the unsigned
     * hex of its String hashCode; for example, a hash of -1 becomes "pkg_ffffffff". Different
     * packages can collide.
     */
    private fun sourceKey(packageName: String): String {
        if (packageName == "com.garmin.android.apps.connectmobile") return "garmin"
        return "pkg_" + packageName.hashCode().toUInt().toString(16)
    }

    /** The main payload and the sample changes name a source alike, so the server keeps one row for its key. */
    private fun sourceJson(packageName: String): JSONObject = JSONObject()
        .put("key", sourceKey(packageName))
        .put("sourceType", "health_connect")
        .put("provider", if (packageName == "com.garmin.android.apps.connectmobile") "Garmin" else packageName)
        .put("packageName", packageName)

    // The record's own offset when it has one, else this zone's offset at that instant.
    private fun offsetMinutes(offset: ZoneOffset?, at: Instant): Int =
        (offset ?: ZoneId.systemDefault().rules.getOffset(at)).totalSeconds / 60

    /**
     * Formats with millisecond precision and no zone marker, always in UTC.
     */
    private fun mariaDbTime(value: Instant): String = TIME_FORMATTER.format(value)

    /**
     * The first call generates a random UUID and saves it asynchronously with apply. Later calls
     * return the saved value, and a blank saved value is replaced.
     */
    private fun getOrCreateDeviceUuid(): String {
        val preferences = context.getSharedPreferences("fitme360", Context.MODE_PRIVATE)
        val existing = preferences.getString("device_uuid", null)
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        preferences.edit().putString("device_uuid", created).apply()
        return created
    }

    // Reads every page, clipped to the earliest time the granted permissions allow.
    private suspend fun <T : Record> readAll(type: KClass<T>, start: Instant, end: Instant): List<T> {
        // Without read permission for the type, this returns an empty list rather than throwing.
        if (HealthPermission.getReadPermission(type) !in grantedPermissions) return emptyList()
        // The requested start is raised to the readable start stored by build.
        val from = maxOf(start, minimumReadableTime)
        // A window that clipping leaves empty or reversed skips the request.
        if (!end.isAfter(from)) return emptyList()
        val result = mutableListOf<T>()
        var pageToken: String? = null
        // Requests pages of 1,000 records, passing each response's token back, until no token is
        // returned.
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    type,
                    TimeRangeFilter.between(from, end),
                    pageSize = 1000,
                    pageToken = pageToken,
                ),
            )
            result.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
        return result
    }

    /**
     * A single shared formatter is used, since a DateTimeFormatter is immutable and can be reused
     * across calls.
     */
    private companion object {
        val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC)
    }
}
