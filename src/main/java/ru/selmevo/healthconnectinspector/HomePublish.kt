/*
 * Turns a home context JSON and an optional server assessment into the home tab's views, reading
 * every metric through a helper that treats missing, null and non-finite values as absent. publish
 * first drops answers meant for another user or day, and answers out of order per
 * homeSnapshotOrder. It then keeps the context in homeContext, which generateHomeSummary reuses to
 * publish again once a summary arrives. Movement values come from HomeSnapshotStore when it yields
 * them, otherwise from the context's activity object.
 */
package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import java.text.NumberFormat
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.DailySummaryResponse

/**
 * Shows one home state: the six tiles with their comparison to the usual level, the two rails and
 * the advice and summary cards; without any data, the state that leads to sync. A context from
 * the server is also saved as today's snapshot.
 */
internal fun MainActivity.publish(context: JSONObject, summary: Ref.ObjectRef<DailySummaryResponse?>, userId: Long, date: LocalDate) {
    if (!HomeStateStages.isCurrentDay(userId, date)) return
    // An older answer never replaces a newer one, nor the saved snapshot (no request id) a live one.
    val request = context.optLong("_homeRequest")
    // A request id of zero or less marks a saved snapshot; it is shown only while no live answer
    // has been accepted for this user and day.
    if (request <= 0L && homeSnapshotOrder.hasLive(userId, date.toString())) return
    if (!homeSnapshotOrder.accept(userId, date.toString(), request)) return
    homeContext = context
    // runCatching turns any failure of the snapshot store into null, so the context's own activity
    // object, or an empty one, is used instead.
    val activity = runCatching { HomeSnapshotStore.presentMovement(this, userId, date.toString(), context) }.getOrNull()
        ?: context.optJSONObject("activity") ?: JSONObject()
    val recovery = context.optJSONObject("recovery") ?: JSONObject()
    val exercises = context.optJSONArray("exercises") ?: JSONArray()
    val weights = context.optJSONArray("weightHistory") ?: JSONArray()
    val usual = context.optJSONObject("uiBaselines") ?: JSONObject()
    // Step and distance means measured up to this time of day beat the whole-day means.
    val matched = homeBaselines?.takeIf { it.optLong("user") == userId && it.optString("date") == date.toString() } ?: JSONObject()
    val steps = activity.number("steps")
    val distance = activity.number("distanceM")
    val sleep = recovery.number("sleepMinutes")
    val resting = recovery.number("restingHr")
    // Workouts or weight entries alone are enough to show the dashboard; the no-data state, whose
    // action opens the sync tab, appears only when all four metrics are absent and both lists are
    // empty.
    if (listOf(steps, distance, sleep, resting).all { it == null } && exercises.length() == 0 && weights.length() == 0) {
        HomeStatePresentation.showNoData(this) { updateTabSelection(R.id.syncTab, true) }
        // Hidden here because the early return skips the code further down that sets this card's
        // visibility.
        findViewById<View>(R.id.daySummaryCard).isVisible = false
        return
    }
    HomeStatePresentation.clear(this)
    val locale = AppLanguage.locale(AppLanguage.currentCode(this))
    val dashboard = findViewById<MetricDashboardLayout>(R.id.metricDashboard)
    // A missing text shows a dash; the change stays null when either number is missing or the
    // baseline is zero or below.
    fun tile(card: Int, value: Int, text: String?, current: Double?, baseline: Double?, higherIsBetter: Boolean) {
        findViewById<TextView>(value).text = text ?: "—"
        // The change against the usual level, e.g. 11 000 steps against 10 000 gives "+10%".
        val change = if (current != null && baseline != null && baseline > 0.0) "%+d%%".format(((current / baseline - 1) * 100).roundToInt()) else null
        dashboard.setDelta(card, change, MetricValueColors.comparison(current, baseline, higherIsBetter))
    }
    // Steps are rounded and grouped by the locale's integer format, e.g. 10234.6 gives 10,235 in
    // an English locale.
    tile(R.id.metricStepsCard, R.id.metricStepsValue, steps?.let { NumberFormat.getIntegerInstance(locale).format(it.roundToInt()) },
        steps, matched.number("steps") ?: usual.number("steps"), true)
    // Sleep minutes split into hours and the rest, e.g. 455 gives 7 h 35 min.
    tile(R.id.metricSleepCard, R.id.metricSleepValue, sleep?.roundToInt()?.let { "${it / 60} ${UiLocalizer.ui("ч")} ${it % 60} ${UiLocalizer.ui("мин")}" },
        sleep, usual.number("sleepMinutes"), true)
    // Metres show as kilometres with one decimal in the locale's format, e.g. 5430 gives 5.4 km.
    tile(R.id.metricDistanceCard, R.id.metricDistanceValue, distance?.let { String.format(locale, "%.1f %s", it / 1000, UiLocalizer.ui("км")) },
        distance, matched.number("distanceM") ?: usual.number("distanceM"), true)
    // Resting heart rate is the one tile where a lower value counts as better.
    tile(R.id.metricRhrCard, R.id.metricRhrValue, resting?.roundToInt()?.toString(), resting, usual.number("restingHr"), false)
    // Exercises without a duration add zero seconds; the total in minutes becomes the workout
    // tile's delta, with a neutral colour.
    val minutes = (0 until exercises.length()).sumOf { exercises.optJSONObject(it)?.number("duration_seconds") ?: 0.0 } / 60
    findViewById<TextView>(R.id.metricWorkoutValue).text = exercises.length().toString()
    dashboard.setDelta(R.id.metricWorkoutCard, "${minutes.roundToInt()} ${UiLocalizer.ui("мин")}", MetricValueColors.UNKNOWN)
    (findViewById<LinearLayout>(R.id.weightMetricContainer).getChildAt(0) as? WeightCard)?.update(weights)
    val assessment = summary.element
    // Physical load is divided by 10 for its severity, while recovery is inverted, so a high
    // recovery score reads as low severity.
    findViewById<VerticalAssessmentView>(R.id.physicalLoadBar).setAssessment("Физическая нагрузка", assessment?.physicalLoad,
        assessment?.let { MetricValueColors.severity(it.physicalLoad / 10f) } ?: MetricValueColors.UNKNOWN)
    findViewById<VerticalAssessmentView>(R.id.recoveryScoreBar).setAssessment("Восстановление", assessment?.recoveryScore,
        assessment?.recoveryScore?.let { MetricValueColors.severity(1f - it / 10f) } ?: MetricValueColors.UNKNOWN)
    // Each card is hidden on a missing or blank text but still receives empty content.
    findViewById<AdviceCardView>(R.id.recommendationCard).apply {
        isVisible = !assessment?.recommendation.isNullOrBlank()
        setContent(UiLocalizer.text(this@publish, "Совет на сегодня"), assessment?.recommendation.orEmpty())
    }
    findViewById<DaySummaryCardView>(R.id.daySummaryCard).apply {
        isVisible = !assessment?.summary.isNullOrBlank()
        setContent(UiLocalizer.text(this@publish, "Сводка дня"), assessment?.summary.orEmpty())
    }
    // Only live answers carry _homeRequest, so a snapshot shown from the store is not saved again.
    if (context.has("_homeRequest")) HomeSnapshotStore.save(this, userId, context, assessment)
}

/** A present, finite number; absent, null and NaN read as no value. */
private fun JSONObject.number(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { it.isFinite() } else null
