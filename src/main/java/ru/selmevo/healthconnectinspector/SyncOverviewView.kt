/*
 * Shows a card that summarises data sync for the signed-in user: a title, a line with the
 * checked-up-to time, and a cloud mark that appears only when sync looks complete. refresh reads
 * per-category JSON entries and a phase value from DataSyncStatus preferences and derives all
 * three from them. It runs at construction, on attach, when the view becomes visible, and after
 * any preference change while the view is attached, because the listener is registered on attach
 * and removed on detach.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class SyncOverviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val title = TextView(context).apply {
        textSize = 18f; includeFontPadding = false
        AppTypography.applyTypeface(this, 700); setTextColor(context.getColor(R.color.brand_ink))
    }
    private val detail = TextView(context).apply {
        textSize = 14f; includeFontPadding = false
        AppTypography.applyTypeface(this, 400); setTextColor(context.getColor(R.color.brand_text_secondary))
    }
    private val cloud = ImageView(context).apply {
        setImageResource(R.drawable.sync_cloud_approved); scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; any key
     * change posts a refresh to this view's queue.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        post { refresh() }
    }

    init {
        orientation = VERTICAL
        setPadding(0, 0, 0, 0)
        background = StandardUi.shape(context, Color.parseColor("#EDF7FF"), 8, true)
        // Clips the children, including the cover image, to the rounded outline of the background.
        clipToOutline = true
        foreground = StandardUi.shape(context, Color.TRANSPARENT, 8, true)
        val cover = FrameLayout(context)
        cover.minimumHeight = dp(84)
        val image = ImageView(context).apply {
            setImageResource(R.drawable.sync_devices_approved)
            scaleType = ImageView.ScaleType.FIT_END
        }
        cover.addView(image, FrameLayout.LayoutParams(dp(130), dp(84), Gravity.END or Gravity.BOTTOM))
        val fade = View(context)
        // Fades from the card colour, through the same colour at 0xCC alpha, to fully transparent,
        // so the left of the cover hides the image and the right edge shows it.
        fade.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor("#EDF7FF"), Color.parseColor("#CCEDF7FF"), 0x00EDF7FF)
        )
        cover.addView(fade, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The 110 dp end padding keeps the text clear of most of the 130 dp image, which is
            // anchored at the bottom end.
            setPadding(dp(10), dp(12), dp(110), dp(12))
        }
        row.addView(cloud, LinearLayout.LayoutParams(dp(46), dp(35)).apply { marginEnd = dp(10) })
        row.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(detail, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(4) })
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        cover.addView(row, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL
        ))
        addView(cover, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        refresh()
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        DataSyncStatus.prefs(context).registerOnSharedPreferenceChangeListener(listener)
        refresh()
    }

    override fun onDetachedFromWindow() {
        DataSyncStatus.prefs(context).unregisterOnSharedPreferenceChangeListener(listener)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) refresh()
    }

    fun refresh() {
        val uid = AuthSession.user?.id
        val prefs = DataSyncStatus.prefs(context)
        // Takes the oldest checked time over all categories. A single category that is missing,
        // has no checked value or holds malformed JSON therefore yields 0. For 1000 and 2000 the
        // result is 1000, and no user or no categories also give 0.
        val checked = uid?.let { id ->
            DataSyncStatus.categories.minOfOrNull { category ->
                runCatching {
                    JSONObject(prefs.getString(DataSyncStatus.key(id, category), "{}")!!)
                        .optLong("checked")
                }.getOrDefault(0L)
            } ?: 0L
        } ?: 0L
        // Without a user the phase is empty, so only the review-account text or the not-loaded
        // text can apply.
        val phase = uid?.let { prefs.getString("$it:phase", "") }.orEmpty()
        // A "loading" phase counts as in progress only for 15 minutes after it was set
        val refreshing = phase == "loading" &&
            System.currentTimeMillis() -
                prefs.getLong("$uid:phaseAt", 0L) in 0L until 900_000L
        // A loading phase older than the window counts as failed: 20 minutes after it was set,
        // refreshing and synced are both false, and the title falls to the failure text.
        val synced = checked > 0L && !refreshing && phase != "error" && phase != "loading" && !AuthSession.isReviewAccount
        cloud.visibility = if (synced) View.VISIBLE else View.GONE
        // The cases are tested in order, so a review account wins over every phase and a recent
        // loading wins over an existing check time.
        title.text = UiLocalizer.text(context, when {
            AuthSession.isReviewAccount -> "Демонстрационный режим"
            refreshing -> "Синхронизация…"
            phase == "error" || phase == "loading" -> "Не удалось обновить данные"
            checked > 0L -> "Данные загружены"
            else -> "Данные ещё не загружены"
        })
        // The time is formatted in the default time zone, and Locale.ROOT keeps the output
        // independent of the user's locale.
        detail.text = if (checked > 0L) UiLocalizer.text(context, "Проверенный период по") +
            " " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(checked)) else
            UiLocalizer.text(context, "Время последней загрузки неизвестно")
    }
}
