/*
 * Chooses one step source for a time window and decides whether it may overwrite the server's
 * stored source. select drops unusable records, groups the rest by source and orders sources by
 * rank, then coverage, then name, before totalling the winner. canReplace weighs that result
 * against the server's source, rank and coverage.
 */
package ru.selmevo.healthconnectinspector.sync

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

object StepSourcePolicy {
    // Lower rank means a more preferred step source.
    fun rank(source: String): Int {
        val lower = source.lowercase(Locale.ROOT)
        return when {
            // This exact id is checked before the broader patterns, so it ranks 0, while longer
            // ids that contain it fall through to rank 2.
            lower == "com.mi.health" -> 0
            lower.contains(Regex("garmin|polar|suunto|coros|wahoo|fitbit|com\\.sec\\.android\\.app\\.shealth|samsung.*health|huawei.*health|huami|amazfit|zepp")) -> 0
            lower.contains("com.google.android.apps.fitness") || lower.contains(Regex("google[ _-]?fit")) -> 1
            lower.contains(Regex("healthconnect\\.phone|com\\.mi\\.health|phone|ru\\.selmevo\\.fitme360")) -> 2
            else -> 3
        }
    }

    fun select(records: List<SourceInterval>, start: Long, end: Long): SelectedSteps? {
        // NaN and infinite values fail the bound check, so they are dropped along with negative
        // values and with intervals that are empty or lie outside the window.
        val clean = records.filter {
            it.end > it.start && it.start < end && it.end > start && abs(it.value) <= Double.MAX_VALUE && it.value >= 0.0
        }
        val grouped = clean.groupBy { it.source }
        val selected = grouped.entries.sortedWith(
            compareBy<Map.Entry<String, List<SourceInterval>>> { rank(it.key) }
                .thenByDescending { coveredMillis(start, end, it.value) }
                .thenBy { it.key }
        ).firstOrNull() ?: return null
        return SelectedSteps(
            SourceAwareTotals.total(selected.value, start, end, selected.key).roundToLong(),
            selected.key,
            rank(selected.key),
            coveredMillis(start, end, selected.value)
        )
    }

    // Time inside the window covered by the records, counting overlapping parts once.
    private fun coveredMillis(windowStart: Long, windowEnd: Long, records: List<SourceInterval>): Long {
        var covered = 0L
        var offset = windowStart
        // offset is the furthest end counted so far. For window 0..100 with records 10..40 and
        // 30..60, this counts 30 and then 20, giving 50.
        records.sortedBy { it.start }.forEach { record ->
            val start = maxOf(offset, windowStart, record.start)
            val end = minOf(windowEnd, record.end)
            if (end > start) {
                covered += end - start
                offset = end
            }
        }
        return covered
    }

    fun canReplace(
        source: String,
        coveredMillis: Long,
        serverSource: String?,
        serverRank: Int,
        serverCoveredMillis: Long
    ): Boolean {
        if (serverSource.isNullOrBlank()) return true
        val newRank = rank(source)
        return when {
            newRank < serverRank -> true
            // The same source may replace itself if its coverage shrinks by at most 1 ms. A
            // different source of equal or worse rank never replaces.
            source == serverSource -> coveredMillis + 1L >= serverCoveredMillis
            else -> false
        }
    }
}
