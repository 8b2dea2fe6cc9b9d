/*
 * Wraps the Health Connect client so that reads run one at a time behind a shared mutex, are timed
 * and logged to SyncDiagnostics, and are refused while a stored quota cooldown is active. client()
 * returns a GuardedClient that hands every call to the real client but sends permission queries,
 * record reads, change reads and aggregates through read(). read() checks the cooldown deadline in
 * shared preferences and runs the call with a 60-second timeout. It clears the deadline on success
 * and sets a one-hour one when any error in the cause chain reports rate limiting or an exceeded
 * quota.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import kotlin.reflect.KClass
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object HealthConnectAccess {
    private val mutex = Mutex()
    /**
     * One hour in milliseconds: 60 × 60,000 = 3,600,000.
     */
    private const val BACKOFF_MS = 60 * 60_000L
    class QuotaCooldownException : IllegalStateException("Health Connect: rate limited; quota cooldown active")
    /**
     * Walks the error and each of its causes, matching without regard to letter case, so a wrapper
     * exception whose cause says "Rate Limited" still counts as a quota error.
     */
    fun isQuotaError(error: Throwable): Boolean = generateSequence(error) { it.cause }.any {
        val m = it.message.orEmpty(); m.contains("rate limited", true) || m.contains("quota has been exceeded", true)
    }
    /**
     * Both the real client and the wrapper receive the application context rather than the
     * caller's context.
     */
    fun client(context: Context, onProgress: (String) -> Unit = {}): HealthConnectClient = GuardedClient(
        HealthConnectClient.getOrCreate(context.applicationContext), context.applicationContext, onProgress)

    // Routes reads through read(); writes and medical calls go straight to the delegate.
    private class GuardedClient(
        private val delegate: HealthConnectClient,
        private val context: Context,
        private val onProgress: (String) -> Unit,
    ) : HealthConnectClient by delegate {
        // Only getGrantedPermissions goes through read(); revokeAllPermissions skips the mutex,
        // cooldown and diagnostics.
        override val permissionController: PermissionController = object : PermissionController {
            override suspend fun getGrantedPermissions() = read(context, "permissions", onProgress, {
                "granted=${it.sorted().joinToString(",")}"
            }) { delegate.permissionController.getGrantedPermissions() }
            override suspend fun revokeAllPermissions() = delegate.permissionController.revokeAllPermissions()
        }

        // The operation key carries the record type and time range, so diagnostics show which
        // window was read; the summary gives the page size and whether a next page token came
        // back.
        override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>) =
            read(context, "records:${request.recordType.simpleName}:${request.timeRangeFilter.startTime}:${request.timeRangeFilter.endTime}", onProgress, {
                "records=${it.records.size}; more=${it.pageToken != null}"
            }) { delegate.readRecords(request) }

        override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String) =
            read(context, "record:${recordType.simpleName}", onProgress) { delegate.readRecord(recordType, recordId) }

        override suspend fun getChangesToken(request: ChangesTokenRequest) =
            read(context, "changes.token", onProgress, { "created" }) { delegate.getChangesToken(request) }
        override suspend fun getChanges(changesToken: String) =
            read(context, "changes.page", onProgress, {
                "records=${it.changes.size}; more=${it.hasMore}; expired=${it.changesTokenExpired}"
            }) { delegate.getChanges(changesToken) }

        override suspend fun aggregate(request: AggregateRequest) =
            read(context, "aggregate", onProgress) { delegate.aggregate(request) }
        override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest) =
            read(context, "daily aggregate", onProgress, { "buckets=${it.size}" }) { delegate.aggregateGroupByPeriod(request) }
        override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest) =
            read(context, "duration aggregate", onProgress, { "buckets=${it.size}" }) { delegate.aggregateGroupByDuration(request) }
    }

    /**
     * describe turns a successful result into the response event's summary, and block is the
     * delegate call itself.
     */
    private suspend fun <T> read(
        context: Context,
        operation: String,
        onProgress: (String) -> Unit,
        describe: (T) -> String = { "ok" },
        block: suspend () -> T,
    ): T {
        // Sent before the lock is taken, so callers can report that they are queued behind another
        // read.
        onProgress("health_wait")
        // The mutex lives on the object, so it is shared by every GuardedClient and reads from
        // different clients never overlap.
        mutex.withLock {
            val preferences = context.getSharedPreferences("health_connect_access", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // A value of 0 means no cooldown. If the deadline is 30 minutes ahead, remainingMs is
            // 1,800,000 and the call throws without reaching the provider.
            val cooldownUntil = preferences.getLong("quota_until", 0L)
            // A stored deadline further away than one backoff period is treated as stale and ignored.
            if (cooldownUntil > now && cooldownUntil - now <= BACKOFF_MS) {
                Log.i("HealthConnectAccess", "Skipped $operation: quota cooldown")
                SyncDiagnostics.event(context, "health.cooldown", "operation=$operation; remainingMs=${cooldownUntil - now}")
                throw QuotaCooldownException()
            }
            onProgress(operation); val started = SyncDiagnostics.now()
            SyncDiagnostics.event(context, "health.request", operation)
            try {
                Log.d("HealthConnectAccess", "Request $operation")
                // When 60 s pass, withTimeout throws TimeoutCancellationException, which is an
                // Exception, so the catch below logs it as a failure.
                val result = withTimeout(60_000L) { block() }
                SyncDiagnostics.event(context, "health.response", "$operation; ms=${SyncDiagnostics.now() - started}; ${describe(result)}")
                // Any stored deadline is removed after a success, including one ignored above for
                // being more than an hour away.
                if (cooldownUntil != 0L) preferences.edit().remove("quota_until").apply()
                return result
            } catch (error: Exception) {
                SyncDiagnostics.event(context, "health.failure", "$operation; ms=${SyncDiagnostics.now() - started}", error)
                if (isQuotaError(error)) {
                    // The deadline is one hour after the failure. commit() writes it synchronously
                    // while the lock is still held, so the next queued read sees the cooldown.
                    preferences.edit().putLong("quota_until", System.currentTimeMillis() + BACKOFF_MS).commit()
                    Log.w("HealthConnectAccess", "Provider quota exhausted; reads paused for 60 minutes")
                }
                // The original error propagates unchanged; QuotaCooldownException is raised only
                // by later calls that hit the cooldown check.
                throw error
            }
        }
    }
}
