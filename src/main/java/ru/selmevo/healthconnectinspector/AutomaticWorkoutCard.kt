/*
 * Shows a dialog of automatically detected workouts for the signed-in user and records a yes/no
 * decision for each one. refresh fetches items from WorkoutCompletionFlow.automatic and drops ids
 * already decided in this session or still pending in AutomaticWorkoutDecisions. It opens
 * showItems only when no dialog is showing and the remaining id set differs from the last one
 * offered. Each card's decision is queued, the card is removed, and the outcome is observed
 * through the changed callback. All per-user state is reset when the signed-in account changes,
 * and the layout itself is set GONE at construction and on that reset.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray

class AutomaticWorkoutCard(
    context: Context,
    private val scope: CoroutineScope,
    private val changed: () -> Unit,
) : LinearLayout(context) {
    /**
     * Prevents overlapping fetches; the finally block clears it however the coroutine ends.
     */
    private var loading = false
    /**
     * elapsedRealtime of the last successful fetch, where 0 means none yet. Failed fetches leave
     * it unchanged, so the next refresh is not throttled.
     */
    private var lastLoad = 0L
    /**
     * Id of the user whose state this instance holds; a different signed-in id triggers the reset
     * in refresh.
     */
    private var account: Long? = null
    /**
     * Comma-joined ids of the last offered set, used so the same set is not reopened after the
     * user closes it. Ids 5 and 9 give "5,9".
     */
    private var pendingKey = ""
    private var dialog: AlertDialog? = null
    /**
     * Ids decided here in this session, kept out of later fetches even before the server reflects
     * them; only an account switch clears it.
     */
    private val hiddenDecisions = linkedSetOf<Long>()

    init {
        orientation = VERTICAL
        visibility = GONE
    }

    private fun tr(ru: String, en: String) = UiLocalizer.ui(ru)
    /**
     * Rounds to the nearest pixel: 3 dp at density 2.75 is 8.25 + 0.5 = 8.75, which truncates to
     * 8.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun refresh(force: Boolean = false) {
        val user = AuthSession.user ?: return
        // Drops the previous account's dialog, offered key and decisions so none of them carry
        // over to the new user.
        if (account != user.id) {
            dialog?.dismiss()
            pendingKey = ""
            hiddenDecisions.clear()
            account = user.id
            removeAllViews()
            visibility = GONE
            lastLoad = 0
        }
        // Throttle: without force, a refresh within 15 s of the last successful load is skipped. A
        // call 10 s after a load returns here, while force = true fetches anyway.
        if (loading || (!force && lastLoad != 0L && SystemClock.elapsedRealtime() - lastLoad < 15_000)) return
        loading = true
        scope.launch {
            try {
                val items = WorkoutCompletionFlow.automatic(user.id).optJSONArray("items")
                // The user may have signed out or switched accounts while the fetch was suspended;
                // the stale result is discarded.
                if (AuthSession.user?.id != user.id) return@launch
                val filtered = JSONArray()
                val pending = AutomaticWorkoutDecisions.pendingIds(context, user.id)
                // A missing "items" array counts as empty, which yields an empty key below.
                for (index in 0 until (items?.length() ?: 0)) {
                    val item = items!!.getJSONObject(index)
                    val id = item.getLong("id")
                    if (id !in hiddenDecisions && id !in pending) filtered.put(item)
                }
                lastLoad = SystemClock.elapsedRealtime()
                // The key keeps the server's order, so the same ids in a different order count as
                // a new set.
                val key = (0 until filtered.length()).joinToString(",") { filtered.getJSONObject(it).getLong("id").toString() }
                // With nothing left to offer, any open dialog closes and the key resets, so the
                // same set can be offered again later.
                if (key.isEmpty()) {
                    dialog?.dismiss()
                    pendingKey = ""
                } else if (dialog?.isShowing != true && key != pendingKey) {
                    val activity = context as? Activity
                    // A window needs a live Activity. Returning before pendingKey is set lets a
                    // later refresh try again.
                    if (activity == null || activity.isFinishing || activity.isDestroyed) return@launch
                    pendingKey = key
                    showItems(user.id, filtered)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            } finally { loading = false }
        }
    }

    // Previews are not available in this build.
    fun showPreview(items: JSONArray) {
        check(false)
    }

    private fun label(text: String, size: Float, strong: Boolean = false) = TextView(context).apply {
            this.text = text; textSize = size; includeFontPadding = false
            setTextColor(context.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, if (strong) 700 else 400)
        }

    /**
     * Closes the dialog once its last card is removed.
     */
    private fun removeOffer(card: LinearLayout, dialog: AlertDialog, offer: View) {
        card.removeView(offer)
        if (card.childCount == 0) dialog.dismiss()
    }

    private fun showItems(user: Long, items: JSONArray, preview: Boolean = false) {
        val dialogContent = LinearLayout(context).apply {
            orientation = VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(20))
        }
        val close = ImageButton(context).apply {
            setImageResource(R.drawable.dialog_close_approved); background = null
            scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(dp(11), dp(11), dp(11), dp(11))
            contentDescription = tr("Закрыть", "Close")
        }
        dialogContent.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(tr("Найденная тренировка", "Imported workout"), 22f, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(close, LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        val list = LinearLayout(context).apply { orientation = VERTICAL }
        dialogContent.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        val close2 = Button(context).apply {
            text = tr("Закрыть", "Close"); StandardUi.dialogActionButton(this, true)
        }
        dialogContent.addView(close2, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { topMargin = dp(4) })
        val builder = FitMeDialogBuilder(context, false)
        val content = ScrollView(context).apply { addView(dialogContent) }
        val dialog = builder.setView(content).create()
        // Stored so refresh can check isShowing and dismiss this dialog.
        this.dialog = dialog
        close.setOnClickListener { dialog.dismiss() }
        close2.setOnClickListener { dialog.dismiss() }
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val card = LinearLayout(context).apply {
                orientation = VERTICAL; setPadding(dp(14), dp(14), dp(14), dp(14))
                background = StandardUi.shape(context, 0xFFFFFFFF.toInt(), 16, true)
            }
            list.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
            val started = runCatching {
                // Replacing the space with 'T' makes the timestamp ISO-parseable, and the offset
                // shifts it to local time: an offset of 180 turns 10:00 into 13:00. Any parse
                // failure shows an empty string instead.
                LocalDateTime.parse(item.getString("started_at").replace(' ', 'T')).plusMinutes(item.optLong("timezone_offset_minutes"))
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
            }.getOrDefault("")
            // The Google Fit package gets a display name; any other package name is shown as is.
            val source = if (item.optString("package_name") == "com.google.android.apps.fitness") "Google Fit" else item.optString("package_name")
            // Only a finite, positive distance is shown: 5230 m becomes " · 5.23 km".
            val distance = item.optDouble("distance_m").takeIf { it.isFinite() && it > 0.0 }?.let {
                String.format(" · %.2f %s", it / 1000, tr("км", "km"))
            }.orEmpty()
            card.addView(label(item.optString("title"), 16f, true))
            // Duration is truncated to whole minutes: 119.9 s gives 119 / 60 = 1.
            val information = "$started\n${(item.optDouble("duration_seconds", 0.0).toInt() / 60)} ${tr("мин", "min")}$distance\n$source"
            card.addView(label(information, 14f), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
            val decisionStatus = label(tr("Пока не учитывается как тренировка.", "Not counted as a workout yet."), 14f)
            card.addView(decisionStatus, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
            val actions = LinearLayout(context)
            card.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { topMargin = dp(12) })
            val accept = Button(context).apply {
                text = tr("Да, добавить", "Yes, add"); StandardUi.dialogActionButton(this, false)
            }
            val reject = Button(context).apply {
                text = tr("Нет", "No"); StandardUi.dialogActionButton(this, true)
            }
            actions.addView(reject, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(6) })
            actions.addView(accept, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(6) })
            // Queues the decision for this card. If the account changed, it only closes the
            // dialog, and an id already decided is ignored so a second tap queues nothing. If
            // saving fails, the card stays with an error message so the user can retry. On success
            // the buttons are disabled and the card is removed.
            fun decide(enqueue: Boolean) {
                if (preview) { removeOffer(list, dialog, card); return }
                val currentUser = AuthSession.user
                if (currentUser?.id != user || account != user) {
                    dialog.dismiss()
                    return
                }
                val trackingId = item.getLong("id")
                if (trackingId in hiddenDecisions) return
                try {
                    AutomaticWorkoutDecisions.enqueue(context, user, trackingId, enqueue)
                } catch (error: Exception) {
                    RemoteDiagnostics.record("automatic-workout.enqueue.failure", error)
                    decisionStatus.text = tr("Не удалось сохранить. Повторите.", "Could not save. Please retry.")
                    return
                }
                hiddenDecisions += trackingId
                accept.isEnabled = false
                reject.isEnabled = false
                removeOffer(list, dialog, card)
                (context as? LifecycleOwner)?.let {
                    AutomaticWorkoutDecisions.observe(context, it, user, trackingId, changed)
                }
            }
            accept.setOnClickListener { decide(true) }
            reject.setOnClickListener { decide(false) }
        }
        dialog.show()
    }
}
