/*
 * Shows one tappable icon per sync category, built from per-user JSON entries and a phase value in
 * the sync preferences. render() is the only rebuild path: it tears down the tooltip, the pulse
 * and the child views, then recreates them. Attach, focus, visibility, refresh() and preference
 * changes all lead to it. Borders of "loading" icons are collected so that one shared animator can
 * pulse their strokes.
 */
package ru.selmevo.healthconnectinspector

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject

class DataSyncStrip @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val loadingBorders = mutableListOf<GradientDrawable>()
    private var pulse: ValueAnimator? = null
    private var tooltip: AlertDialog? = null
    /**
     * Kept in a field so the same instance can be unregistered on detach; post() moves the rebuild
     * onto the view's UI queue.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> post { render() } }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(44)
        setPadding(dp(10), dp(4), dp(10), dp(4))
        render()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        DataSyncStatus.prefs(context).registerOnSharedPreferenceChangeListener(listener)
        render()
    }

    override fun onDetachedFromWindow() {
        stopPulse()
        tooltip?.dismiss()
        DataSyncStatus.prefs(context).unregisterOnSharedPreferenceChangeListener(listener)
        super.onDetachedFromWindow()
    }
    override fun onWindowFocusChanged(focused: Boolean) { super.onWindowFocusChanged(focused); if (focused) render() }
    /**
     * Hiding only stops the animator, while becoming visible rebuilds, and that rebuild is what
     * can restart the pulse.
     */
    override fun onVisibilityAggregated(visible: Boolean) { super.onVisibilityAggregated(visible); if (visible) render() else stopPulse() }

    fun refresh() = render()

    private fun render() {
        tooltip?.dismiss()
        stopPulse()
        removeAllViews()
        val userId = AuthSession.user?.id ?: 0L
        val prefs = DataSyncStatus.prefs(context)
        val phase = prefs.getString("$userId:phase", "").orEmpty()
        val messages = DataSyncStatus.categories.map { category ->
            val entry = runCatching { JSONObject(prefs.getString(DataSyncStatus.key(userId, category), "{}")!!) }.getOrElse { JSONObject() }
            val checked = entry.optLong("checked")
            val received = entry.optLong("received", checked)
            val present = entry.optBoolean("present")
            val state = DataSyncStatus.state(present, received, phase, prefs.getLong("$userId:phaseAt", 0L), System.currentTimeMillis())
            // Only a positive timestamp adds a checked line, formatted with Locale.ROOT in the
            // device's default time zone.
            val checkedText = if (checked > 0) {
                "\n${ProgressStrings.text(context, "checked")}: ${java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.ROOT).format(java.util.Date(checked))}"
            } else ""
            val message = "${ProgressStrings.text(context, category)}: ${ProgressStrings.text(context, state)}$checkedText"
            ImageView(context).apply {
                val tint = when (category) {
                    "steps" -> if (AppAppearance.dark(context)) "#22D3A7" else "#10B981"
                    "pulse" -> if (AppAppearance.dark(context)) "#F29BA5" else "#D96878"
                    else -> "#3F73AD"
                }
                setImageDrawable(SyncCategoryIcon(category, Color.parseColor(tint)))
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = GradientDrawable().apply {
                    cornerRadius = dp(10).toFloat()
                    setColor(context.getColor(R.color.brand_surface))
                    // With density 0.75, dp(1) truncates 0.75 to 0, so the floor of 1 keeps the
                    // border visible.
                    setStroke(
                        dp(1).coerceAtLeast(1),
                        Color.parseColor(
                            if (state == "loading") "#438BCD"
                            else if (present && state != "error") "#9DB6BF"
                            else if (AppAppearance.dark(context)) "#796B78" else "#D5C7CE"
                        )
                    )
                    // Only loading borders are collected; the animator recolours these drawables
                    // directly instead of rebuilding views.
                    if (state == "loading") loadingBorders += this
                }
                contentDescription = message
                isFocusable = true
                setOnClickListener { showTooltip(this, message) }
            }.also {
                addView(it, LayoutParams(0, dp(44), 1f).apply {
                    // The last category gets no end margin, so gaps sit only between icons and
                    // equal weights split the remaining width.
                    marginEnd = if (category == DataSyncStatus.categories.last()) 0 else dp(10)
                })
            }
            message
        }
        // The strip itself is not focusable; its description joins every icon's message, while
        // each icon stays focusable on its own.
        contentDescription = "${ProgressStrings.text(context, "sync")}. ${messages.joinToString(". ")}"
        isFocusable = false
        // During init the view is not attached, so no animator starts until the render triggered
        // by attaching.
        if (loadingBorders.isNotEmpty() && isAttachedToWindow && isShown) {
            // Runs from 0 to 1 in one second and back again, so each full colour cycle takes two
            // seconds; the stroke widens to dp(2) while pulsing.
            pulse = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1_000L
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                addUpdateListener { animation ->
                    val color = ArgbEvaluator().evaluate(animation.animatedValue as Float, Color.parseColor("#BED7EB"), Color.parseColor("#438BCD")) as Int
                    loadingBorders.forEach { it.setStroke(dp(2).coerceAtLeast(1), color) }
                }
                start()
            }
        }
    }

    /**
     * Clearing the list keeps drawables from removed icons from piling up and being recoloured by
     * a later pulse.
     */
    private fun stopPulse() {
        pulse?.cancel()
        pulse = null
        loadingBorders.clear()
    }
    private fun showTooltip(anchor: View, message: String) {
        tooltip?.dismiss()
        tooltip = FitMeDialogBuilder(context)
            .setMessage(message)
            .setPositiveButton(FitMeDialogBuilder.closeText(context), null)
            .show()
    }
    /**
     * Truncates toward zero, e.g. 44 at density 2.75 gives 121 px and 10 at 1.5 gives 15.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
