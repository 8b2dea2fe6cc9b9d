/*
 * Cuts a time range into windows of at most one day and works out which parts of a history range
 * still need syncing. Earlier coverage is merged and then subtracted from every window except the
 * newest.
 */
package ru.selmevo.healthconnectinspector.sync

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Yields windows from start forward lazily. A 36-hour range gives 24h and then 12h. The require
 * check runs only when iteration begins.
 */
fun syncWindows(start: Instant, end: Instant): Sequence<Pair<Instant, Instant>> {
    return sequence {
        require(start <= end)

        var current = start
        while (current < end) {
            val next = minOf(current.plus(1, ChronoUnit.DAYS), end)
            yield(current to next)
            current = next
        }
    }
}

/**
 * Builds windows from newest to oldest. A 36-hour range gives [end-24h, end] and then [start,
 * start+12h]. When start equals end, the list is empty.
 */
fun recentFirstSyncWindows(start: Instant, end: Instant): List<Pair<Instant, Instant>> {
    require(start <= end)

    return buildList {
        var cursor = end
        while (cursor > start) {
            val windowStart = maxOf(start, cursor.minus(1, ChronoUnit.DAYS))
            add(windowStart to cursor)
            cursor = windowStart
        }
    }
}

/**
 * Drops empty or inverted ranges and sorts by start. It then joins ranges that overlap or touch,
 * so a start equal to the previous end merges.
 */
fun mergeSyncCoverage(ranges: List<Pair<Instant, Instant>>): List<Pair<Instant, Instant>> {
    val sorted = ranges
        .filter { it.second > it.first }
        .sortedBy { it.first }

    return buildList {
        sorted.forEach { (start, end) ->
            val last = lastOrNull()
            if (last == null || start > last.second) {
                add(start to end)
            } else {
                this[lastIndex] = last.first to maxOf(last.second, end)
            }
        }
    }
}

fun remainingHistoryWindows(
    start: Instant,
    end: Instant,
    coverage: List<Pair<Instant, Instant>>
): List<Pair<Instant, Instant>> {
    val merged = mergeSyncCoverage(coverage)
    return buildList {
        recentFirstSyncWindows(start, end).forEachIndexed { index, window ->
            // The most recent window is always synced, regardless of coverage.
            if (index == 0) {
                add(window)
                return@forEachIndexed
            }

            // Subtracts each covered range from the window's pending pieces. A cover in the middle
            // splits a piece in two: window 0–24h minus 6–10h leaves 0–6h and 10–24h.
            val missing = merged.fold(listOf(window)) { pending, covered ->
                val (coveredStart, coveredEnd) = covered
                pending.flatMap { (windowStart, windowEnd) ->
                    if (coveredEnd <= windowStart || coveredStart >= windowEnd) {
                        listOf(windowStart to windowEnd)
                    } else {
                        buildList {
                            if (windowStart < coveredStart) add(windowStart to coveredStart)
                            if (coveredEnd < windowEnd) add(coveredEnd to windowEnd)
                        }
                    }
                }
            }
            // Orders pieces by latest end first, keeping the newest-first order.
            addAll(missing.sortedByDescending { it.second })
        }
    }
}

fun providerCorrectionStart(
    windowStart: Instant,
    windowEnd: Instant,
    syncEnd: Instant,
    forceFull: Boolean
): Instant {
    // Only a non-forced window ending at syncEnd reaches back at least seven days before syncEnd.
    // Every other window keeps its own start.
    val leaseReconciliationStart = if (!forceFull && windowEnd == syncEnd) {
        minOf(windowStart, syncEnd.minus(7, ChronoUnit.DAYS))
    } else {
        windowStart
    }
    return leaseReconciliationStart
}
