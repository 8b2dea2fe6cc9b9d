/*
 * Shows one day's calorie intake, calories spent and their difference as labels and a marker on a
 * horizontal scale. When attached or focused, refresh picks the signed-in account and today's
 * date, resets state and restores the last saved JSON from SharedPreferences as stale data. It
 * then applies the matching entry from NutritionDaySnapshots.cache and, unless throttled, calls
 * FoodDiaryApi before re-reading that cache. A collector on the cache's updates and a one-minute
 * ticker keep the values current. Every coroutine runs in a scope that exists only between attach
 * and detach, and onDraw renders only from the fields.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class FoodBalanceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * Shared by every drawing step; colour, shader, text settings and style are changed in place,
     * so each step sets what it needs, and onDraw ends by putting the style back to FILL.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val artwork = CalorieScaleArtwork(context)
    private var intake: Double? = null
    private var expense: Double? = null
    private var stale = false
    private var accountId: Long? = null
    private var day: LocalDate? = null
    private var energySnapshot: JSONObject? = null
    private var loadedAt = 0L
    /**
     * Revision of the last shared snapshot that was applied; it skips repeated updates and tells a
     * failed request whether newer data arrived while it ran.
     */
    private var sharedRevision = 0L
    private var partialExpense = false
    private var request: Job? = null
    private var scope: CoroutineScope? = null
    private var nutritionSnapshot: JSONObject? = null
    /**
     * The setter calls a newly assigned listener at once with the current target, so a listener
     * set late still gets the present value.
     */
    var onNutritionTargetChanged: ((JSONObject?) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(nutritionSnapshot)
        }
    /**
     * When false, refresh, receiveSharedSnapshot and the ticker do nothing, and values come only
     * from setSnapshot.
     */
    var autoRefresh = true
    var joined = false

    init { isClickable = true; isFocusable = true; contentDescription = UiLocalizer.ui("Калории за день") }

    fun setNutritionTarget(data: JSONObject?) { nutritionSnapshot = data; onNutritionTargetChanged?.invoke(data) }

    /**
     * Non-finite or negative values become null, and partial is kept only when an expense exists.
     * Clearing energySnapshot stops advanceClock from later replacing the given expense; for
     * example, spentKcal = -5 gives a null expense and partial false.
     */
    fun setSnapshot(intakeKcal: Double?, spentKcal: Double?, partial: Boolean = false) { energySnapshot = null; setNutritionTarget(null); intake = intakeKcal?.takeIf { it.isFinite() && it >= 0.0 }; expense = spentKcal?.takeIf { it.isFinite() && it >= 0.0 }; partialExpense = partial && expense != null; stale = false; updateDescription(); invalidate() }
    private fun updateDescription() { contentDescription = UiLocalizer.ui("Получено ${intake?.roundToInt() ?: "нет данных"} ккал. Потрачено ${expense?.roundToInt() ?: "нет данных"} ккал.") + if (partialExpense) " ${UiLocalizer.ui("Расход пока неполный")}" else "" }
    /**
     * Applies the cache entry only when auto refresh is on, an account and day are set, the
     * signed-in user is still that account, and the entry's revision differs from the last one
     * applied.
     */
    private fun receiveSharedSnapshot() {
        if (!autoRefresh) return; val id = accountId ?: return; val date = day ?: return
        if (AuthSession.user?.id != id) return; val shared = NutritionDaySnapshots.cache.updates.value[NutritionDayKey(id, date.toString())] ?: return
        if (shared.revision == sharedRevision) return; sharedRevision = shared.revision
        val json = shared.json
        // The shared snapshot was dropped: mark the cache stale and reload shortly.
        if (json == null) { loadedAt = 0L; stale = true; request?.cancel(); request = null; invalidate(); request = scope?.launch { delay(500); request = null; if (hasWindowFocus()) refresh() }; return }
        val value = JSONObject(json)
        // Intake missing, NaN or negative becomes null; spent and partial come from the advanced
        // energy block. The timestamp feeds the 30-second throttle in refresh, and the result is
        // written to preferences.
        intake = value.optDouble("intakeKcal", Double.NaN).takeIf { it.isFinite() && it >= 0.0 }; energySnapshot = value.optJSONObject("energy")?.also { FoodEnergyClock.advance(it) }; val display = FoodEnergyDisplay.from(energySnapshot); expense = display.spent; partialExpense = display.partial; setNutritionTarget(value.optJSONObject("nutritionTarget")); loadedAt = SystemClock.elapsedRealtime(); stale = false; save(id, date); updateDescription(); invalidate()
    }

    /**
     * Recomputes spent and partial only when FoodEnergyClock.advance reports a change for the held
     * energy block; with no block it does nothing.
     */
    private fun advanceClock() {
        if (energySnapshot?.let(FoodEnergyClock::advance) == true) {
            val display = FoodEnergyDisplay.from(energySnapshot)
            expense = display.spent
            partialExpense = display.partial
            updateDescription()
            invalidate()
        }
    }

    /**
     * One cache entry per account and calendar date, so a new day starts with no saved values.
     */
    private fun cacheKey(account: Long, date: LocalDate) = "food_balance:$account:$date"
    /**
     * Unparsable JSON is ignored; restored values are marked stale so the balance label shows the
     * cached tag until fresh data arrives.
     */
    private fun restore(account: Long, date: LocalDate) {
        val text = context.getSharedPreferences("fitme360", Context.MODE_PRIVATE).getString(cacheKey(account, date), null) ?: return
        runCatching { JSONObject(text) }.getOrNull()?.let { value ->
            intake = if (!value.isNull("intake")) value.optDouble("intake").takeIf { it.isFinite() && it >= 0.0 } else null
            expense = if (!value.isNull("expense")) value.optDouble("expense").takeIf { it.isFinite() && it >= 0.0 } else null
            energySnapshot = value.optJSONObject("energy")
            setNutritionTarget(value.optJSONObject("nutritionTarget"))
            // When an energy block was saved, the expense computed from it replaces the stored
            // expense number.
            energySnapshot?.let { FoodEnergyDisplay.from(it) }?.let { display -> expense = display.spent; partialExpense = display.partial }
            advanceClock()
            updateDescription()
            stale = true
        }
    }
    /**
     * Missing values are stored as JSON null, which restore's isNull checks turn back into null.
     */
    private fun save(account: Long, date: LocalDate) { context.getSharedPreferences("fitme360", Context.MODE_PRIVATE).edit().putString(cacheKey(account, date), JSONObject().put("intake", intake ?: JSONObject.NULL).put("expense", expense ?: JSONObject.NULL).put("nutritionTarget", nutritionSnapshot ?: JSONObject.NULL).put("energy", energySnapshot ?: JSONObject.NULL).put("savedAt", System.currentTimeMillis()).toString()).apply() }
    override fun onAttachedToWindow() {
        // A new scope is made on each attach; onDetachedFromWindow cancels it, which also stops
        // the collector, the ticker and any running request.
        super.onAttachedToWindow(); scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope?.launch { NutritionDaySnapshots.cache.updates.collect { receiveSharedSnapshot() } }
        refresh(); scope?.launch { while (isActive) { delay(60_000L); if (autoRefresh) advanceClock() } }
    }
    override fun onDetachedFromWindow() { scope?.cancel(); scope = null; super.onDetachedFromWindow() }
    /**
     * Regaining focus brings the time-based expense and the day up to date.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) { super.onWindowFocusChanged(hasWindowFocus); if (hasWindowFocus) { advanceClock(); refresh() } }
    fun refresh() {
        if (!autoRefresh) return; val session = AuthSession.user
        // Signed out: every shown value is cleared and the account is reset, so a later sign-in
        // counts as a new account.
        if (session == null) { request?.cancel(); accountId = null; intake = null; expense = null; partialExpense = false; energySnapshot = null; setNutritionTarget(null); invalidate(); return }
        val localAccountId = session.id
        // With no access token, the current values stay as they are and nothing is loaded.
        val token = AuthSession.accessToken ?: return
        val today = LocalDate.now()
        // A different account or a new date (for example after midnight) drops the old values and
        // revision before the saved cache is restored.
        if (accountId != localAccountId || day != today) {
            request?.cancel()
            accountId = localAccountId; day = today; intake = null; expense = null; partialExpense = false; energySnapshot = null; setNutritionTarget(null); loadedAt = 0L; sharedRevision = 0L; stale = false
            restore(localAccountId, today)
            invalidate()
        }
        receiveSharedSnapshot()
        // Throttle: loaded at 100000 ms and now 120000 ms gives 20000 < 30000, so no new request
        // starts.
        if (request?.isActive == true || (loadedAt != 0L && SystemClock.elapsedRealtime() - loadedAt < 30_000L)) return
        // Captured so the failure branch can tell whether a shared update arrived during the call.
        val revision = sharedRevision
        request = scope?.launch {
            // The call's return value is not read here; the view re-reads the shared cache only if
            // the account and day have not changed meanwhile.
            try { FoodDiaryApi.request("GET", token, date = today.toString()); if (AuthSession.user?.id == localAccountId && day == today) receiveSharedSnapshot() }
            catch (cancel: CancellationException) { throw cancel }
            catch (error: Exception) {
                RemoteDiagnostics.record("food.balance.failure", error)
                // Marks the data stale only if the account, day and revision are unchanged, so
                // newer data is not labelled as failed.
                if (accountId == localAccountId && day == today && sharedRevision == revision) { stale = true; contentDescription = UiLocalizer.ui("Калории: не удалось обновить. Показаны последние полученные данные."); invalidate() }
            }
        }
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = resources.displayMetrics.density
        // Inset by half a pixel-scaled unit so the one-unit border stroke drawn later stays inside
        // the view.
        val bounds = RectF(0.5f * d, 0.5f * d, width - 0.5f * d, height - 0.5f * d)
        canvas.save(); canvas.clipPath(Path().apply { addRoundRect(bounds, 10f * d, 10f * d, Path.Direction.CW) })
        val dark = AppAppearance.dark(context)
        // The gradient is painted only when the artwork reports it drew nothing.
        if (!artwork.drawNight(canvas, bounds, paint)) { paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, intArrayOf(0xFFCDF8F4.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFE1D5.toInt()), null, Shader.TileMode.CLAMP); canvas.drawRect(bounds, paint); paint.shader = null }
        // Null unless both intake and expense are known; a positive value means more eaten than
        // spent.
        val delta = intake?.let { value -> expense?.let { value - it } }
        // A partial expense or missing delta uses the neutral colour; otherwise a delta of zero or
        // below gets the teal tone and a surplus the orange one, each with a dark-theme variant.
        val primary = if (dark) delta?.takeUnless { partialExpense }?.let { if (it <= 0.0) 0xFF5EEAD4.toInt() else 0xFFFDBA74.toInt() } ?: context.getColor(R.color.brand_ink) else delta?.takeUnless { partialExpense }?.let { if (it <= 0.0) 0xFF008695.toInt() else 0xFFB15F21.toInt() } ?: 0xFF4C589C.toInt()
        val russian = AppLanguage.currentCode(context) == "ru"
        val balanceLabel = delta?.takeUnless { partialExpense }?.let { if (it < 0.0) UiLocalizer.ui("Дефицит") else if (it > 0.0) UiLocalizer.ui("Профицит") else UiLocalizer.ui("Баланс") } ?: UiLocalizer.ui("Баланс")
        val unit = UiLocalizer.ui("ккал")
        val muted = context.getColor(R.color.metric_illustration_ink)
        drawText(canvas, UiLocalizer.ui("Получено"), width * 0.16f, 18f * d, 10f, false, muted, width * 0.28f)
        drawText(canvas, "${intake?.roundToInt()?.toString() ?: "—"} $unit", width * 0.16f, 34f * d, 13f, true, muted, width * 0.28f)
        drawText(canvas, UiLocalizer.ui("Потрачено"), width * 0.84f, 18f * d, 10f, false, muted, width * 0.28f)
        drawText(canvas, "${expense?.roundToInt()?.toString() ?: "—"} $unit", width * 0.84f, 34f * d, 13f, true, muted, width * 0.28f)
        drawText(canvas, if (stale) "$balanceLabel · ${UiLocalizer.ui(if (russian) "кэш" else "cached")}" else balanceLabel, width * 0.5f, 14f * d, 10f, false, primary, width * 0.38f)
        // Rounded before the sign is chosen: -312.6 becomes -313 and shows as "−313", while 0.4
        // rounds to 0 and shows with no sign.
        val value = delta?.let { val rounded = it.roundToInt(); "${if (rounded > 0) "+" else if (rounded < 0) "−" else ""}${abs(rounded)} $unit" } ?: "—"
        drawText(canvas, value, width * 0.5f, 33f * d, 17f, true, primary, width * 0.39f)
        // 24 ticks at 1/25 to 24/25 of the width along the bottom edge.
        paint.color = 0xFFAAC6D1.toInt(); paint.strokeWidth = d * 0.6f; for (i in 1..24) { val x = width * i / 25f; canvas.drawLine(x, height - 5f * d, x, height.toFloat(), paint) }
        // Example: intake 2000 and expense 1500 give delta 500, so 0.5 + 500/3500*0.42 = 0.56 of
        // the width. Both values are non-null here because delta exists, and the floor of 1.0
        // avoids dividing by zero when both are 0.
        delta?.let {
            // Marker position: balance relative to total energy, centred and clamped to the scale.
            val marker = (0.5 + it / (intake!! + expense!!).coerceAtLeast(1.0) * 0.42).coerceIn(0.08, 0.92).toFloat() * width
            paint.color = primary
            BalanceScaleMarker.draw(canvas, paint, marker, height.toFloat(), d, primary, dark)
        }
        // The clip is removed first so the border is drawn over the full rounded outline.
        canvas.restore(); paint.style = Paint.Style.STROKE; paint.strokeWidth = d; paint.color = context.getColor(R.color.brand_border); canvas.drawRoundRect(bounds, 10f * d, 10f * d, paint); paint.style = Paint.Style.FILL
    }
    /**
     * Sizes are in sp through scaledDensity; text wider than max is shrunk proportionally, e.g.
     * 120 px wide with max 100 scales the size by 100/120.
     */
    private fun drawText(canvas: Canvas, text: String, x: Float, y: Float, size: Float, bold: Boolean, color: Int, max: Float) { paint.color = color; paint.textAlign = Paint.Align.CENTER; paint.typeface = AppTypography.typeface(context, if (bold) 800 else 400); paint.textSize = size * resources.displayMetrics.scaledDensity; val width = paint.measureText(text); if (width > max) paint.textSize *= max / width; canvas.drawText(text, x, y, paint) }
}
