/*
 * Runs the optional "activity" home-state stage, merging current Health Connect activity into the
 * shared context JSON and then republishing the home state.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.DailySummaryResponse

internal suspend fun MainActivity.loadHomeStateActivity(
    context: JSONObject,
    summary: Ref.ObjectRef<DailySummaryResponse?>,
    userId: Long,
    date: LocalDate,
    started: Long
) {
    // The stage is timed against started.
    HomeStateStages.loadOptionalStage(this, started, "activity") {
        applyCurrentActivityFromHealthConnect(context)
        publish(context, summary, userId, date)
    }
}
