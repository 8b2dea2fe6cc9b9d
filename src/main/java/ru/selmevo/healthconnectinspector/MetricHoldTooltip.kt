/*
 * Shows a short text popup above or below a view while it is held, using the view's touch,
 * long-click and detach listeners. attach installs all three on the anchor, and they share the
 * popup reference and the touching flag held in its closure. A press dims the anchor and removes
 * any earlier popup, and a long click builds, measures and places a new one. Lifting, cancelling,
 * a second finger or dragging past the touch slop fades it out. If the finger is already up when
 * the popup appears, a delayed runnable fades it after three seconds, and detaching the anchor
 * tears everything down at once.
 */
package ru.selmevo.healthconnectinspector

import android.annotation.SuppressLint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Показывает краткое описание метрики, пока карточку удерживают нажатой.
 */
internal object MetricHoldTooltip {
    /**
     * Each constant carries Russian and English text; the popup passes the Russian one to
     * UiLocalizer.text.
     */
    enum class Metric(
        val russian: String,
        val english: String,
    ) {
        STEPS("Шаги — количество шагов за текущий день.", "Steps — the number of steps today."),
        SLEEP(
            "Сон — продолжительность сна по последним полученным данным.",
            "Sleep — sleep duration from the latest available data.",
        ),
        DISTANCE("Дистанция — пройденное расстояние за текущий день.", "Distance — the distance covered today."),
        RESTING_HEART(
            "Пульс покоя — частота сердечных сокращений в покое, ударов в минуту.",
            "Resting heart rate — heartbeats per minute at rest.",
        ),
        WORKOUT(
            "Тренировки — количество тренировок за текущий день.",
            "Workouts — the number of workouts today.",
        ),
        WEIGHT(
            "Вес — последнее измерение. Под ним — изменение относительно предыдущего. Нажмите, чтобы открыть историю.",
            "Weight — the latest measurement, with the change from the previous one below. Tap to open history.",
        ),
    }

    @SuppressLint("ClickableViewAccessibility")
    fun attach(
        anchor: View,
        metric: Metric,
    ) {
        // State shared by the listeners below: popup is the window currently shown or fading, and
        // touching is true from a press until its release, cancel or drag-out.
        var popup: PopupWindow? = null
        var touching = false
        val density = anchor.resources.displayMetrics.density
        val slop = ViewConfiguration.get(anchor.context).scaledTouchSlop

        // Converts dp to pixels, rounding to the nearest pixel; for example, 12 dp at density
        // 2.625 gives 31.5 + 0.5, truncated to 32.
        fun dp(value: Int): Int = (value * density + 0.5f).toInt()

        // Cancelling the fade first means a pending end action will not dismiss the window later,
        // and clearing popup makes a following fadeOut return early.
        fun dismissImmediately() {
            popup?.contentView?.animate()?.cancel()
            popup?.dismiss()
            popup = null
        }

        // Fades the current popup to transparent over 180 ms and then dismisses it; the window is
        // captured locally so the end action acts on it even after popup points elsewhere.
        fun fadeOut() {
            val window = popup ?: return
            // Cancelling restarts the fade from the current alpha, so a drag-out followed by
            // ACTION_UP does not stack two animations.
            window.contentView.animate().cancel()
            window.contentView.animate()
                .alpha(0f)
                .setDuration(180L)
                .withEndAction {
                    window.dismiss()
                    // Старая завершённая анимация не имеет права удалить
                    // подсказку, которую пользователь уже успел заменить.
                    if (popup === window) popup = null
                }
                .start()
        }

        // A single Runnable instance lets removeCallbacks cancel exactly the delayed fade posted
        // by the long-click listener.
        val fadeOutRunnable = Runnable { fadeOut() }

        anchor.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A new press cancels any pending auto-fade and removes the old tooltip
                    // immediately, so the next long click starts clean.
                    touching = true
                    anchor.animate().cancel()
                    anchor.alpha = 0.94f
                    anchor.removeCallbacks(fadeOutRunnable)
                    dismissImmediately()
                }

                MotionEvent.ACTION_MOVE -> {
                    // The touch counts as leaving once it is more than the slop past any edge;
                    // with slop 24 px and width 300, x = 325 qualifies and x = 320 does not. The
                    // touching check makes this run once per press.
                    if (touching && (event.x < -slop || event.y < -slop ||
                        event.x > anchor.width + slop || event.y > anchor.height + slop)
                    ) {
                        touching = false
                        // Stops the long-press timer so no popup appears after the finger has left
                        // the view.
                        anchor.cancelLongPress()
                        anchor.animate().alpha(1f).setDuration(90L).start()
                        fadeOut()
                    }
                }

                // A second finger ends the hint the same way a release or cancel does.
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_CANCEL,
                -> {
                    touching = false
                    anchor.animate().alpha(1f).setDuration(90L).start()
                    fadeOut()
                }
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling,
            // including long-click detection, still runs.
            false
        }

        anchor.setOnLongClickListener { view ->
            if (!view.isAttachedToWindow || !view.isShown) return@setOnLongClickListener false
            dismissImmediately()
            // The window's visible display frame in screen coordinates, which bounds where the
            // popup may go.
            val visibleFrame = Rect().also(view::getWindowVisibleDisplayFrame)

            // В слишком узком видимом окне подсказку не показываем.
            if (visibleFrame.width() <= dp(16)) return@setOnLongClickListener false

            val text = TextView(view.context).apply {
                this.text = UiLocalizer.text(context, metric.russian)
                textSize = 14f
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                setTextColor(context.getColor(R.color.brand_ink))
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    setColor(context.getColor(R.color.brand_surface))
                    setStroke(dp(1).coerceAtLeast(1), context.getColor(R.color.brand_border))
                }
                // Starts transparent and is faded in once the window is shown.
                alpha = 0f
            }
            // Width is capped at 280 dp and at the visible frame minus 16 dp; AT_MOST lets short
            // text measure narrower than the cap.
            val maxWidth = minOf(dp(280), visibleFrame.width() - dp(16))
            text.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth.coerceAtLeast(1), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            val location = IntArray(2).also(view::getLocationOnScreen)
            val margin = dp(8)

            // Окно показывается как anchor + offset, поэтому левый край считаем в
            // экранных координатах и только потом переводим в локальные.
            val centeredScreenLeft = location[0] + (view.width - text.measuredWidth) / 2
            val minScreenLeft = visibleFrame.left + margin
            val maxScreenLeft = visibleFrame.right - margin - text.measuredWidth
            // Example: the anchor is at x 40 with width 200, the text is 300 wide, the frame spans
            // 0..1080, and the margin is 22. The centred left is 40 + (200 − 300) / 2 = −10, which
            // is clamped to at least 22, giving localX = −18.
            val screenLeft = centeredScreenLeft.coerceIn(minScreenLeft, maxScreenLeft)
            val localX = screenLeft - location[0]

            // The distance from the anchor's top to the visible frame top decides the side; above
            // is chosen only if the popup plus margin fits.
            val topSpace = location[1] - visibleFrame.top
            val showAbove = topSpace >= text.measuredHeight + margin
            // showAsDropDown offsets from the anchor's bottom-left, so showing above subtracts the
            // view height as well; for a height of 120, text of 80 and margin of 22, the offset is
            // −222.
            val localY = if (showAbove) {
                -view.height - text.measuredHeight - margin
            } else {
                margin
            }
            // The popup is neither focusable nor touchable, so touches keep reaching the anchor
            // and the hold continues; animationStyle 0 leaves the alpha fade as the only
            // transition.
            val newPopup = PopupWindow(text, text.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
                isTouchable = false
                isOutsideTouchable = false
                inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                animationStyle = 0
                elevation = dp(6).toFloat()
            }
            // Stored before showing, so fades, presses and detach all reach this window.
            popup = newPopup
            newPopup.showAsDropDown(view, localX, localY)
            text.animate().alpha(1f).setDuration(100L).start()

            // Если палец уже отпущен, подсказка сама скрывается через три секунды.
            if (!touching) anchor.postDelayed(fadeOutRunnable, 3_000L)
            // Consumes the long click once a popup is shown.
            true
        }
        anchor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            // On detach, state and alpha are reset, the pending fade is dropped and the popup is
            // dismissed without animation.
            override fun onViewDetachedFromWindow(v: View) {
                touching = false
                anchor.animate().cancel()
                anchor.alpha = 1f
                anchor.removeCallbacks(fadeOutRunnable)
                dismissImmediately()
            }
        })
    }
}
