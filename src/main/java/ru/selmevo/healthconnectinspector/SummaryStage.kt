/*
 * Runs the home summary refresh as the optional stage "summary" via
 * HomeStateStages.loadOptionalStage, passing the shared summary reference, user, date and context
 * to refreshHomeSummary.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.DailySummaryResponse

internal suspend fun summaryStage(summary: Ref.ObjectRef<DailySummaryResponse?>, refreshAssessment: Boolean, activity: MainActivity, user: Long, date: LocalDate, context: JSONObject, started: Long) =
    HomeStateStages.loadOptionalStage(activity, started, "summary") { activity.refreshHomeSummary(summary, refreshAssessment, user, date, context) }
