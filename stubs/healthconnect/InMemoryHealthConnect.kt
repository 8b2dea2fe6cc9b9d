// Stand-in for Health Connect, a device service that cannot run here: an in-memory store that answers
// the app's HealthConnectClient calls (features, permissions, paged reads, reads by id, aggregates,
// changes tokens) from the records a test or the start inserts. ShadowHealthConnectClient hands it out
// through HealthConnectClient.getOrCreate under Robolectric.
package stubs.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.changes.Change
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Unlike Health Connect, reads here reach records of any age, whereas Health Connect without the
 * history read permission returns only data from up to 30 days before permission was first
 * granted; writes need no write permission, which Health Connect checks and refuses with a
 * SecurityException.
 */
class InMemoryHealthConnect : HealthConnectClient {
    /** Permissions the user granted; a test or the start sets them. */
    val granted = mutableSetOf<String>()
    private val lock = Any()
    private val records = mutableListOf<Record>()
    private val changeLog = mutableListOf<Pair<KClass<out Record>, Change>>()
    private class Token(val types: Set<KClass<out Record>>, val position: Int, val createdAt: Instant)
    private val tokens = mutableMapOf<String, Token>()

    override val permissionController: PermissionController = object : PermissionController {
        override suspend fun getGrantedPermissions(): Set<String> = synchronized(lock) { granted.toSet() }
        override suspend fun revokeAllPermissions() = synchronized(lock) { granted.clear() }
    }

    // Like a current phone's Health Connect: background reading and history older than 30 days are offered.
    override val features: HealthConnectFeatures = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int) = if (feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND ||
            feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
    }

    // Health Connect gives each inserted record its id and modification time.
    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = synchronized(lock) {
        val ids = records.map { record ->
            val id = UUID.randomUUID().toString()
            setMetadata(record.metadata, "id", id)
            setMetadata(record.metadata, "lastModifiedTime", Instant.now())
            this.records += record
            changeLog += record::class to UpsertionChange(record)
            id
        }
        return InsertRecordsResponse(ids)
    }

    /** Records written by another app (a watch's companion app, a phone tracker…), as Health Connect stores them. */
    suspend fun insertFrom(packageName: String, vararg records: Record): List<String> {
        records.forEach { setMetadata(it.metadata, "dataOrigin", DataOrigin(packageName)) }
        return insertRecords(records.toList()).recordIdsList
    }

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> = synchronized(lock) {
        requireRead(request.recordType)
        val origins = request.dataOriginFilter.map { it.packageName }.toSet()
        val matching = records.filter { request.recordType.isInstance(it) && inRange(it, request.timeRangeFilter) }
            .filter { origins.isEmpty() || it.metadata.dataOrigin.packageName in origins }
            .sortedBy { start(it) }
            .let { if (request.ascendingOrder) it else it.reversed() }
        val offset = request.pageToken?.toInt() ?: 0
        val page = matching.drop(offset).take(request.pageSize)
        val next = (offset + page.size).takeIf { it < matching.size }?.toString()
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(page.map { readable(it) as T }, next)
    }

    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> = synchronized(lock) {
        requireRead(recordType)
        val record = records.firstOrNull { recordType.isInstance(it) && it.metadata.id == recordId }
            ?: throw IllegalArgumentException("No ${recordType.simpleName} with id $recordId")
        @Suppress("UNCHECKED_CAST")
        return ReadRecordResponse(readable(record) as T)
    }

    /**
     * The request's data origin filter is never read, here or in the two grouped aggregates, so
     * records from every app count, unlike Health Connect, which totals only the listed apps'
     * records.
     */
    override suspend fun aggregate(request: AggregateRequest): AggregationResult = synchronized(lock) {
        val filter = request.internal<TimeRangeFilter>("TimeRangeFilter")
        return total(request.internal("Metrics"), instant(filter.startTime, filter.localStartTime), instant(filter.endTime, filter.localEndTime))
    }

    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> = synchronized(lock) {
        val filter = request.internal<TimeRangeFilter>("TimeRangeFilter")
        val slicer = request.internal<Period>("TimeRangeSlicer")
        val metrics = request.internal<Set<AggregateMetric<*>>>("Metrics")
        val end = filter.localEndTime ?: LocalDateTime.now()
        var from = checkNotNull(filter.localStartTime) { "Period slices need a local time range" }
        return buildList {
            while (from < end) {
                val to = minOf(from.plus(slicer), end)
                val result = total(metrics, from.atZone(zone()).toInstant(), to.atZone(zone()).toInstant())
                // Like Health Connect, a slice without data gives no bucket.
                if (result.doubleValues.isNotEmpty() || result.longValues.isNotEmpty()) {
                    add(AggregationResultGroupedByPeriod(result, from, to))
                }
                from = to
            }
        }
    }

    override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> = synchronized(lock) {
        val filter = request.internal<TimeRangeFilter>("TimeRangeFilter")
        val slicer = request.internal<Duration>("TimeRangeSlicer")
        val metrics = request.internal<Set<AggregateMetric<*>>>("Metrics")
        val end = instant(filter.endTime, filter.localEndTime) ?: Instant.now()
        var from = checkNotNull(instant(filter.startTime, filter.localStartTime)) { "Duration slices need a start" }
        return buildList {
            while (from < end) {
                val to = minOf(from.plus(slicer), end)
                val result = total(metrics, from, to)
                if (result.doubleValues.isNotEmpty() || result.longValues.isNotEmpty()) {
                    add(AggregationResultGroupedByDuration(result, from, to, zone().rules.getOffset(from)))
                }
                from = to
            }
        }
    }

    override suspend fun getChangesToken(request: ChangesTokenRequest): String = synchronized(lock) {
        val token = UUID.randomUUID().toString()
        tokens[token] = Token(request.recordTypes, changeLog.size, Instant.now())
        return token
    }

    // Pages of up to 1000 changes after the token; a token older than 30 days has expired.
    override suspend fun getChanges(changesToken: String): ChangesResponse = synchronized(lock) {
        val token = tokens[changesToken] ?: throw IllegalArgumentException("Unknown changes token")
        if (token.createdAt.isBefore(Instant.now().minus(Duration.ofDays(30)))) {
            return ChangesResponse(emptyList(), changesToken, false, true)
        }
        val pending = changeLog.withIndex().drop(token.position).filter { (_, change) -> change.first in token.types }
        val page = pending.take(1000)
        val position = page.lastOrNull()?.index?.plus(1) ?: changeLog.size
        val next = UUID.randomUUID().toString()
        tokens[next] = Token(token.types, if (page.size < pending.size) position else changeLog.size, Instant.now())
        return ChangesResponse(page.map { readableChange(it.value.second) }, next, page.size < pending.size, false)
    }

    /**
     * Updates and both deletes always throw here, whereas Health Connect carries them out and logs
     * deletions as changes.
     */
    override suspend fun updateRecords(records: List<Record>) = throw UnsupportedOperationException("Not used by the app")
    override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) =
        throw UnsupportedOperationException("Not used by the app")
    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) =
        throw UnsupportedOperationException("Not used by the app")

    // A TOTAL over [from, to): interval records count in proportion to their overlap.
    private fun total(metrics: Set<AggregateMetric<*>>, from: Instant?, to: Instant?): AggregationResult {
        val values = mutableMapOf<String, Double>()
        val origins = mutableSetOf<DataOrigin>()
        metrics.forEach { metric ->
            val (type, value) = when (metric) {
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL ->
                    ActiveCaloriesBurnedRecord::class to { r: Record -> (r as ActiveCaloriesBurnedRecord).energy.inKilocalories }
                ElevationGainedRecord.ELEVATION_GAINED_TOTAL ->
                    ElevationGainedRecord::class to { r: Record -> (r as ElevationGainedRecord).elevation.inMeters }
                else -> throw IllegalArgumentException("Aggregate ${metric.metricKey} is not kept by this stand-in")
            }
            requireRead(type)
            records.filter { type.isInstance(it) }.forEach { record ->
                val (recordStart, recordEnd) = span(record)
                val start = maxOf(recordStart, from ?: recordStart)
                val end = minOf(recordEnd, to ?: recordEnd)
                if (end > start) {
                    val share = Duration.between(start, end).toMillis().toDouble() /
                        Duration.between(recordStart, recordEnd).toMillis().coerceAtLeast(1)
                    values[metric.metricKey] = (values[metric.metricKey] ?: 0.0) + value(record) * share
                    origins += record.metadata.dataOrigin
                }
            }
        }
        return AggregationResult(emptyMap(), values, origins)
    }

    private fun requireRead(type: KClass<out Record>) {
        if (HealthPermission.getReadPermission(type) !in granted) throw SecurityException("Caller doesn't have permission to read ${type.simpleName}")
    }

    // Routes of other apps' sessions need the route permission; without it the app sees that consent is required.
    private fun readable(record: Record): Record {
        if (record !is ExerciseSessionRecord || record.exerciseRouteResult !is ExerciseRouteResult.Data ||
            ROUTES_PERMISSION in granted) return record
        // The library keeps this constructor internal.
        return sessionConstructor.newInstance(
            record.startTime, record.startZoneOffset, record.endTime, record.endZoneOffset, record.metadata,
            record.exerciseType, record.title, record.notes, record.segments, record.laps,
            ExerciseRouteResult.ConsentRequired(), record.plannedExerciseSessionId,
        )
    }

    private fun readableChange(change: Change): Change =
        if (change is UpsertionChange) UpsertionChange(readable(change.record)) else change

    private fun start(record: Record): Instant = span(record).first

    // Start and end of an interval record; an instant record starts and ends at its time. The
    // library keeps both record interfaces internal.
    private fun span(record: Record): Pair<Instant, Instant> = runCatching {
        record.javaClass.getMethod("getStartTime").invoke(record) as Instant to record.javaClass.getMethod("getEndTime").invoke(record) as Instant
    }.getOrElse { (record.javaClass.getMethod("getTime").invoke(record) as Instant).let { it to it } }

    // Interval records that overlap the range, instant records inside it (end exclusive).
    private fun inRange(record: Record, filter: TimeRangeFilter): Boolean {
        val from = instant(filter.startTime, filter.localStartTime)
        val to = instant(filter.endTime, filter.localEndTime)
        val (start, end) = span(record)
        return if (start == end) (to == null || start < to) && (from == null || start >= from)
        else (to == null || start < to) && (from == null || end > from)
    }

    private fun instant(value: Instant?, local: LocalDateTime?): Instant? = value ?: local?.atZone(zone())?.toInstant()
    private fun zone() = ZoneId.systemDefault()

    // Request fields the library keeps internal to its module.
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.internal(name: String): T = javaClass.getMethod("get$name\$connect_client_release").invoke(this) as T

    private fun setMetadata(metadata: Metadata, field: String, value: Any) {
        Metadata::class.java.getDeclaredField(field).apply { isAccessible = true }.set(metadata, value)
    }

    companion object {
        private val sessionConstructor = ExerciseSessionRecord::class.java.getConstructor(
            Instant::class.java, ZoneOffset::class.java, Instant::class.java, ZoneOffset::class.java, Metadata::class.java,
            Int::class.javaPrimitiveType, String::class.java, String::class.java, List::class.java, List::class.java,
            ExerciseRouteResult::class.java, String::class.java,
        )

        const val ROUTES_PERMISSION = "android.permission.health.READ_EXERCISE_ROUTES"

        /** The store getOrCreate hands out; reset() gives the next test an empty one. */
        @Volatile
        var current = InMemoryHealthConnect()
            private set

        fun reset(): InMemoryHealthConnect = InMemoryHealthConnect().also { current = it }
    }
}
