/*
 * Fetches a 60-day history page for one metric scene and turns it into a MetricHistorySpec that
 * carries the page's start and earliest dates.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate

import ru.selmevo.healthconnectinspector.sync.HistoryApiClient

internal suspend fun MainActivity.loadMetricHistory(
        account: Long,
        scene: MetricIllustrations.Scene,
        date: LocalDate
): MetricHistorySpec {
    check(AuthSession.user?.id == account)
    // Loads a 60-day page of history ending at the given date
    val page = HistoryApiClient().historyPage(60, date)
    // This is checked again after the suspending fetch, so a page is never used if the signed-in
    // account changed meanwhile; check throws IllegalStateException.
    check(AuthSession.user?.id == account)
    val spec = metricHistorySpec(scene, page.days) ?: error("Unsupported metric")
    return spec.copy(
        historyFrom = page.fromDate,
        earliestDate = page.earliestDate
    )
}
