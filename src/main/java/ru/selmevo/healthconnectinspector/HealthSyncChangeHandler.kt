/*
 * Reacts to a health-data change for this screen's account. Repeated or stale revisions are
 * dropped, short bursts are waited out, and today's stats are redrawn only when they are on
 * screen.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

import ru.selmevo.healthconnectinspector.sync.HealthDataUpdates

internal suspend fun FoodDiaryActivity.handleHealthChange(
    last: Ref.LongRef,
    change: HealthDataUpdates.Change?,
) {
    // Skip changes of other accounts and revisions already handled.
    if (change == null || change.user != account || change.revision <= last.element) return
    // Under collectLatest, a newer change cancels this wait, so a burst of changes inside 500 ms
    // ends in one refresh.
    delay(500)
    val user = AuthSession.user ?: return
    if (user.id != account) return
    // The revision is recorded even when no redraw follows.
    last.element = change.revision
    if (mode == "stats" && date == LocalDate.now()) stats()
}
