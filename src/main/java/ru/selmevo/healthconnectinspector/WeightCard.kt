/*
 * Shows a weight card with the newest logged weight, or the profile weight if there is none, and
 * the difference from a 28-day baseline. Both lines are colored by the trend direction for the
 * user's nutrition goal. update parses the JSON history into the points list, which later feeds
 * the history dialog. Tapping the card starts a coroutine tied to the activity's lifecycle. It
 * loads a 14-day history page and opens WeightHistoryDialog, with a modal loading dialog that is
 * dismissed on every exit path.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.HistoryApiClient

class WeightCard(private val activity: Activity) : LinearLayout(activity) {
    private val value = TextView(activity).apply { textSize = 23f; typeface = AppTypography.typeface(activity, 675); maxLines = 1; includeFontPadding = false; paint.isFakeBoldText = false; gravity = Gravity.TOP or Gravity.LEFT; setTextColor(0xFF081F3B.toInt()); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO; setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE) }
    private val caption = TextView(activity).apply { textSize = 13f; maxLines = 1; includeFontPadding = false; typeface = AppTypography.typeface(activity, 400); gravity = Gravity.TOP or Gravity.LEFT; setTextColor(0xFF64748B.toInt()); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO; setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE) }
    private var points: List<WeightPoint> = emptyList()
    private val ru get() = AppLanguage.currentCode(activity) == "ru"
    private fun tr(ru: String, en: String) = UiLocalizer.ui(ru)
    /**
     * Converts dp to pixels and truncates toward zero, so 5 dp at density 2.625 gives 13 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    init {
        orientation = VERTICAL
        setPadding(dp(8), dp(8), dp(8), dp(8))
        layoutParams = LayoutParams(-1, -1)
        MetricIllustrations.apply(this, MetricIllustrations.Scene.WEIGHT)
        addView(TextView(activity).apply { text = tr("Вес", "Weight"); textSize = 11f; textScaleX = .93f; includeFontPadding = false; gravity = Gravity.TOP or Gravity.LEFT; typeface = AppTypography.typeface(activity, 400); setTextColor(activity.getColor(R.color.metric_illustration_ink)) }, LayoutParams(-1, dp(18)))
        value.minimumHeight = dp(25)
        addView(value, LayoutParams(-1, -2))
        addView(caption, LayoutParams(-1, dp(18)))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        setOnClickListener { showHistory() }
        isClickable = true
        MetricHoldTooltip.attach(this, MetricHoldTooltip.Metric.WEIGHT)
        // Runs update with an empty array, so the card starts with the profile weight, or dashes
        // when there is no user or weight.
        update(org.json.JSONArray())
    }
    fun update(history: org.json.JSONArray) {
        MetricIllustrations.setGrayscale(this, false)
        // Each timestamp has its space replaced by T and Z appended, so "2020-01-01 08:30:00" is
        // read as UTC. Rows that fail to parse and non-finite weights are dropped. Sorting oldest
        // first makes lastOrNull the newest reading.
        points = (0 until history.length()).mapNotNull { index -> runCatching { val o = history.getJSONObject(index); WeightPoint(Instant.parse(o.getString("measured_at").replace(' ','T')+"Z"), o.getDouble("weight_kg"), o.optString("source_key")) }.getOrNull() }.filter { it.kg.isFinite() }.sortedBy { it.time }
        val latest = points.lastOrNull()
        val displayed = latest?.kg ?: AuthSession.user?.weightKg
        val today = LocalDate.now()
        // Average of the latest daily weights over the 28 days before today
        val baseline28 = WeightTrend.dailyLatest(points, ZoneId.systemDefault())
            .filter { val date = it.time.atZone(ZoneId.systemDefault()).toLocalDate(); date >= today.minusDays(28) && date < today }
            .map { it.kg }
            .takeIf { it.isNotEmpty() }
            ?.average()
        // Stays 0 when nothing is displayed, which keeps the default ink. A positive result maps
        // to severity 0f and a negative one to 1f.
        val comparison = displayed?.let {
            WeightTrend.direction(it, baseline28, AuthSession.user?.nutritionGoal ?: "maintain")
        } ?: 0
        value.setTextColor(if (comparison == 0) 0xFF081F3B.toInt() else MetricValueColors.severity(if (comparison > 0) 0f else 1f))
        // The caption needs both values, so 72.4 against a baseline of 71.9 gives "+0.5", with a
        // sign even for gains.
        value.text = displayed?.let { "%.1f %s".format(it, tr("кг", "kg")) } ?: "—"; caption.text = if (displayed == null || baseline28 == null) "—" else "%+.1f %s".format(displayed - baseline28, tr("кг", "kg"))
        caption.setTextColor(value.currentTextColor)
        // The child text views are hidden from accessibility, so this one description carries the
        // value, the change, the reading time and the tap action.
        contentDescription = tr("Вес: ", "Weight: ") + value.text + ". " + caption.text + (latest?.let { ". " + date(it.time) } ?: "") + ". " + tr("Открыть историю веса", "Open weight history")
    }
    /**
     * Leaves points untouched, so a tap still opens history with the last parsed readings.
     */
    fun setUnavailable() { MetricIllustrations.setGrayscale(this, true); value.text = "—"; caption.text = "—"; value.setTextColor(0xFF081F3B.toInt()); caption.setTextColor(0xFF081F3B.toInt()); contentDescription = tr("Вес: нет данных", "Weight: no data") }
    private fun date(value: Instant): String = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(value)
    private fun showHistory() {
        // Returns without any feedback when the activity has no lifecycle or no user is signed in.
        val owner = activity as? LifecycleOwner ?: return
        val userId = AuthSession.user?.id ?: return
        val loading = FitMeDialogBuilder(activity, false)
            .setMessage(tr("Загружаю историю…", "Loading history…"))
            .setCancelable(false)
            .create()
        loading.show()
        owner.lifecycleScope.launch {
            try {
                val page = HistoryApiClient().historyPage(14)
                val nutritionHistory = page.days.mapNotNull { day ->
                    val balance = day.calorieBalanceKcal
                        ?.takeIf { it.isFinite() }
                        ?: return@mapNotNull null
                    val date = runCatching { LocalDate.parse(day.date) }.getOrNull()
                        ?: return@mapNotNull null
                    MetricHistoryPoint(date, balance, day.calorieBalanceEstimated)
                }
                // An early return here still reaches the finally block, which dismisses the
                // loading dialog.
                if (activity.isFinishing || activity.isDestroyed) return@launch
                runCatching { loading.dismiss() }
                // Skips the dialog if the signed-in user changed while the page was loading, so
                // one user's data is never shown to another.
                if (AuthSession.user?.id != userId) return@launch
                val nutrition = WeightNutritionHistory.from(page.days)
                WeightHistoryDialog.show(
                    activity,
                    points,
                    nutritionHistory,
                    ru,
                    nutrition.copy(hasDiary = nutrition.hasDiary || page.hasNutritionHistory),
                    page
                )
            } catch (exception: CancellationException) {
                // Rethrown so lifecycle cancellation is not shown as a load error.
                throw exception
            } catch (error: Exception) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    runCatching { loading.dismiss() }
                    FitMeDialogBuilder(activity)
                        .setTitle(tr("История веса", "Weight history"))
                        .setMessage(UserErrors.message(error, "weight.history"))
                        .show()
                }
            } finally {
                // Runs on success, error, early return and cancellation, so the non-cancelable
                // loading dialog cannot stay on screen.
                runCatching { if (loading.isShowing) loading.dismiss() }
            }
        }
    }
}
