/*
 * Keeps the latest JSON snapshot for at most `limit` day keys and exposes an immutable copy
 * through a StateFlow. A loader calls begin to get a ticket with a fresh revision, then publish.
 * Publish refuses a ticket that is older than the stored entry for its key, or at or below
 * retiredRevision. Clear and eviction raise retiredRevision. Invalidate stores a null-json entry
 * with a newer revision, so loads already in flight for that key are dropped.
 */
package ru.selmevo.healthconnectinspector

import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class NutritionSnapshotCache(
    private val limit: Int = 7
) {
    private val entries = linkedMapOf<NutritionDayKey, NutritionDaySnapshot>()
    private val mutable = MutableStateFlow<Map<NutritionDayKey, NutritionDaySnapshot>>(emptyMap())
    private var revision = 0L
    private var retiredRevision = 0L
    val updates: StateFlow<Map<NutritionDayKey, NutritionDaySnapshot>> = mutable.asStateFlow()

    @Synchronized
    fun begin(key: NutritionDayKey): NutritionSnapshotTicket =
        NutritionSnapshotTicket(key, ++revision)

    @Synchronized
    fun publish(ticket: NutritionSnapshotTicket, json: String): Boolean {
        // The retired bound applies across all keys, not only the evicted or cleared one.
        if (ticket.revision <= retiredRevision) return false
        // A ticket with the same revision as the stored entry is still accepted.
        if ((entries[ticket.key]?.revision ?: 0L) > ticket.revision) return false
        update(ticket.key, NutritionDaySnapshot(ticket.revision, json))
        return true
    }

    @Synchronized
    fun invalidate(key: NutritionDayKey) {
        update(key, NutritionDaySnapshot(++revision, json = null))
    }

    @Synchronized
    fun clear() {
        revision++
        retiredRevision = revision
        entries.clear()
        mutable.value = emptyMap()
    }

    private fun update(key: NutritionDayKey, snapshot: NutritionDaySnapshot) {
        // Removing before reinserting moves the key to the end, so the first key is always the
        // least recently updated one.
        entries.remove(key)
        entries[key] = snapshot
        while (entries.size > limit) {
            val eldest = entries.keys.first()
            // With limit 7, updating an eighth key evicts the oldest one. Its revision then
            // rejects every outstanding ticket at or below it.
            retiredRevision = max(retiredRevision, entries.remove(eldest)!!.revision)
        }
        // A copy is published so collectors never observe later mutations of entries.
        mutable.value = entries.toMap()
    }
}
