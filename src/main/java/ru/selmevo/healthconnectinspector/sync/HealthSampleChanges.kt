/*
 * Follows the Health Connect change feeds for heart-rate and speed samples of one user, keeping
 * one changes token per kind in the sync state table. initialize fetches tokens; in recovery mode
 * it holds them in memory until completeRangeImport writes them. drain reads up to four change
 * pages per kind from the stored token. Each non-empty page is queued together with its next
 * token, and flush is called. The signed-in account is checked against the user before and after
 * calls that suspend.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.data.SyncDao
import ru.selmevo.healthconnectinspector.data.SyncQueueEntity
import ru.selmevo.healthconnectinspector.data.SyncStateEntity
import kotlin.reflect.KClass

internal class HealthSampleChanges(
    private val context: Context,
    private val client: HealthConnectClient,
    private val dao: SyncDao,
    private val user: Long,
    private val granted: Set<String>,
) {
    private val types: List<Pair<String, KClass<out Record>>> =
        listOf("hr" to HeartRateRecord::class, "speed" to SpeedRecord::class)
    /**
     * The key holds both the user and the kind, so user 42 with "hr" gives "hc_samples_v1_42_hr"
     * and accounts never share tokens.
     */
    private fun key(kind: String) = "hc_samples_v1_${user}_$kind"
    /**
     * Throws IllegalStateException, which aborts the whole initialize or drain call.
     */
    private fun checkUser() = check(AuthSession.user?.id == user) { "Account changed during health sync" }

    /**
     * Recovery tokens wait here until completeRangeImport persists them. State keeps the old
     * tokens until that range import finishes.
     */
    private val recoveryTokens = linkedMapOf<String, String>()

    suspend fun initialize(recoverHistory: Boolean = false) {
        types.forEach { (kind, kc) ->
            if (!granted.contains(HealthPermission.getReadPermission(kc))) return@forEach
            checkUser()
            // In normal mode an existing token is kept, so repeated calls do not skip pending
            // changes.
            if (!recoverHistory && dao.getState(key(kind))?.textValue != null) return@forEach
            // The account is checked again because the session may change while getChangesToken
            // suspends.
            val token = client.getChangesToken(ChangesTokenRequest(setOf(kc))).also { checkUser() }
            if (recoverHistory) recoveryTokens[key(kind)] = token else dao.putState(SyncStateEntity(key(kind), textValue = token))
            SyncDiagnostics.event(context, "health.changes.initialized", "kind=$kind")
        }
    }

    suspend fun completeRangeImport() {
        checkUser()
        recoveryTokens.forEach { (key, token) -> dao.putState(SyncStateEntity(key, textValue = token)) }
        recoveryTokens.clear()
    }

    /** Returns true when a kind still had more change pages after the per-call page limit. */
    suspend fun drain(flush: suspend () -> Unit): Boolean {
        var moreDue = false
        types.forEach { (kind, kc) ->
            if (!granted.contains(HealthPermission.getReadPermission(kc))) return@forEach
            var pages = 0
            while (pages < 4) {
                checkUser()
                // A kind with no stored token is skipped until initialize stores one.
                val token = dao.getState(key(kind))?.textValue ?: break
                val response = client.getChanges(token)
                if (response.changesTokenExpired) {
                    SyncDiagnostics.event(context, "health.changes.expired", "kind=$kind")
                    throw HealthChangesExpiredException(kind)
                }
                val upserts = linkedMapOf<String, Record>()
                val deletes = linkedSetOf<String>()
                response.changes.forEach { change ->
                    when (change) {
                        is UpsertionChange -> {
                            require(kc.isInstance(change.record)) { "Unexpected Health Connect record type" }
                            val previous = upserts[change.record.metadata.id]
                            // Within one page, the copy of an id with the later or equal
                            // lastModifiedTime wins.
                            if (previous == null || change.record.metadata.lastModifiedTime >= previous.metadata.lastModifiedTime) {
                                upserts[change.record.metadata.id] = change.record
                            }
                        }
                        is DeletionChange -> deletes += change.recordId
                    }
                }
                // A deletion anywhere in the page drops that id's upsert, whatever the order of
                // the two changes.
                deletes.forEach(upserts::remove)
                checkUser()
                if (upserts.isEmpty() && deletes.isEmpty()) {
                    // An empty page advances the token at once. Otherwise state is not written
                    // here; the next token rides in the envelope, and the next loop reads whatever
                    // token is stored after flush.
                    dao.putState(SyncStateEntity(key(kind), textValue = response.nextChangesToken))
                } else {
                    val payload = HealthSyncPayloadBuilder(context, client)
                        .buildSampleChanges(kind, upserts.values.toList(), deletes.toList())
                    val now = System.currentTimeMillis()
                    dao.enqueue(SyncQueueEntity(rangeStartMs = now, rangeEndMs = now,
                        payloadJson = HealthChangesEnvelope.wrap(payload, key(kind), response.nextChangesToken), createdAtMs = now))
                    flush()
                }
                val hasMore = response.hasMore
                SyncDiagnostics.event(context, "health.changes.page", "kind=$kind; page=${pages + 1}; upserts=${upserts.size}; deletes=${deletes.size}; more=$hasMore")
                if (!hasMore) break
                // pages == 3 is the fourth page, so more pages remaining there set moreDue. The
                // loop then ends because pages reaches 4.
                if (pages == 3) moreDue = true
                pages++
            }
        }
        return moreDue
    }
}
