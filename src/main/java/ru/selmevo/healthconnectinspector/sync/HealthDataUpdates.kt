/*
 * Announces committed data that touches the current local day. committed skips non-positive users
 * and ranges outside today, drops that day's nutrition snapshot from the cache, and then publishes
 * a Change on a StateFlow. nextRequest hands out an independent increasing counter.
 */
package ru.selmevo.healthconnectinspector.sync

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.selmevo.healthconnectinspector.NutritionDayKey
import ru.selmevo.healthconnectinspector.NutritionDaySnapshots

object HealthDataUpdates {
    data class Change(val user: Long, val revision: Long)

    private val counter = AtomicLong()
    private val _changes = MutableStateFlow<Change?>(null)
    private val requests = AtomicLong()
    val changes: StateFlow<Change?> = _changes.asStateFlow()

    fun overlapsToday(from: Long, to: Long, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val day = now.atZone(zone).toLocalDate()
        val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        /**
         * The bounds are half-open, so a range ending exactly at today's midnight start does not
         * overlap; to > from rejects empty or reversed ranges.
         */
        return to > start && from < end && to > from
    }

    fun committed(user: Long, from: Long, to: Long) {
        if (user <= 0 || !overlapsToday(from, to)) return
        NutritionDaySnapshots.cache.invalidate(NutritionDayKey(user, LocalDate.now().toString()))
        // A fresh revision makes each Change unequal to the last, so the StateFlow still emits
        // when the same user commits twice.
        _changes.value = Change(user, counter.incrementAndGet())
    }

    fun nextRequest(): Long = requests.incrementAndGet()
}
