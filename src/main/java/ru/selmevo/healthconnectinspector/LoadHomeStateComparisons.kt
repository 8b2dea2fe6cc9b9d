/*
 * Runs the optional "comparisons" home-state stage, calling publish once after
 * refreshMetricBaselines returns and again each time that function invokes its callback.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.DailySummaryResponse

internal suspend fun MainActivity.loadHomeStateComparisons(
    context: JSONObject,
    summary: Ref.ObjectRef<DailySummaryResponse?>,
    userId: Long,
    date: LocalDate,
    started: Long
) {
    HomeStateStages.loadOptionalStage(this, started, "comparisons") {
        refreshMetricBaselines {
            publish(context, summary, userId, date)
        }
        // This call does not wait for the callback.
        publish(context, summary, userId, date)
    }
}
