/*
 * Builds a screen panel that shows an uploaded food photo or a typed food request while it waits
 * for a network connection, is being processed or has failed. The constructor lays out the views
 * once and keeps references to those whose content changes. `setPhoto` fills in the preview and
 * timestamp. `setRequest` records whether the entry was typed and any failure text, then redraws
 * the current state. `showState` is the one place that changes the illustration, texts and button
 * visibility, and it reads the `manual`, `failureReason` and `currentState` fields that the other
 * methods set.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * `onDiary` is bound to the outlined back button and `onRetry` to the retry button, and each runs
 * only on a click.
 */
class FoodUploadStatusView(context: Context, onDiary: () -> Unit, onRetry: () -> Unit) : LinearLayout(context) {
    enum class State { WAITING, PROCESSING, ERROR }

    private val preview = image(R.drawable.ic_add_food).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
        background = StandardUi.shape(context, Color.WHITE, 8)
        contentDescription = UiLocalizer.ui("Фото еды")
    }
    private val dateLabel = copy("—", 14f).apply { setTextColor(0xFF455AAC.toInt()) }
    private val savedLabel = copy(UiLocalizer.ui("Фото сохранено на телефоне"), 14f)
    private val requestTitle = copy(UiLocalizer.ui("Фото еды"), 18f, 700)
    private val illustration = image(R.drawable.food_upload_wait_approved)
    private val statusTitle = copy(UiLocalizer.ui("Ожидаем интернет"), 22f, 700).apply { gravity = Gravity.CENTER }
    private val statusBody = copy(UiLocalizer.ui("Фото отправится, когда появится связь."), 15f).apply { gravity = Gravity.CENTER; setTextColor(0xFF455AAC.toInt()) }
    private val progress = FoodUploadProgressView(context).apply { visibility = GONE }
    private val footer = copy(UiLocalizer.ui("Статус задания будет виден в дневнике."), 12f).apply { setTextColor(0xFF6474AC.toInt()) }
    private val canClose = copy(UiLocalizer.ui("Можно закрыть этот экран."), 14f).apply { gravity = Gravity.CENTER; setTextColor(0xFF455AAC.toInt()) }
    /**
     * The retry control stacks a text-less gradient button with a centred icon-and-label row on
     * top, so the label is drawn by the row while clicks reach the button beneath it.
     */
    private val retry = FrameLayout(context).apply {
        visibility = GONE
        // The button carries the accessible name through its content description, because its
        // visible text is empty.
        val button = Button(context).apply { text = ""; contentDescription = UiLocalizer.ui("Повторить"); textSize = 16.5f; StandardUi.button(this); background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFF0080FF.toInt(), 0xFF0074FF.toInt())).apply { cornerRadius = dp(10).toFloat() }; setOnClickListener { onRetry() } }
        addView(button, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The row hides itself and its children from accessibility, so screen readers announce
            // only the button's description and do not read the label a second time.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            val icon = image(R.drawable.ic_home_refresh).apply { imageTintList = ColorStateList.valueOf(Color.WHITE) }; addView(icon, LayoutParams(dp(26), dp(25)).apply { marginEnd = dp(10) })
            addView(copy(UiLocalizer.ui("Повторить"), 16.5f, 600).apply { setTextColor(Color.WHITE) })
        }
        addView(row, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * The fields `manual`, `failureReason` and `currentState` are declared after this block and
     * are initialized only after it runs. Calling `showState` from here would read them before
     * their initializers.
     */
    init {
        orientation = VERTICAL
        val photoCard = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(10), dp(10), dp(10), dp(10)); background = StandardUi.shape(context, 0xFFFFFFFF.toInt(), 10, true)
            addView(preview, LinearLayout.LayoutParams(dp(134), dp(100)).apply { marginEnd = dp(14) })
            addView(LinearLayout(context).apply { orientation = VERTICAL; addView(requestTitle); addView(dateLabel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }) }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        addView(photoCard, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        val saved = LinearLayout(context).apply { gravity = Gravity.CENTER; setPadding(dp(10), dp(8), dp(10), dp(8)); background = StandardUi.shape(context, 0xFFE9FBF9.toInt(), 8, true)
            addView(image(R.drawable.food_upload_saved_approved), LayoutParams(dp(28), dp(28)).apply { marginEnd = dp(10) })
            addView(savedLabel)
        }
        addView(saved, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })

        val center = LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(14),dp(16),dp(14),dp(16)); background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFFF3F9FF.toInt(), 0xFFFAFDFF.toInt())).apply { cornerRadius = dp(12).toFloat() }
            addView(illustration, LayoutParams(dp(116), dp(116)))
            addView(statusTitle, LayoutParams(LayoutParams.MATCH_PARENT, -2).apply { topMargin = dp(16) })
            addView(statusBody, LayoutParams(LayoutParams.MATCH_PARENT, -2).apply { topMargin = dp(10) })
            // The progress bar height is converted from 11.4 dp by the same rounding as `dp()`. At
            // a density of 2.75 it is 11.4 × 2.75 + 0.5 = 31.85, which truncates to 31 px.
            addView(progress, LayoutParams(LayoutParams.MATCH_PARENT, (11.4f * resources.displayMetrics.density + 0.5f).toInt()).apply { topMargin = dp(16) })
            addView(canClose, LayoutParams(LayoutParams.MATCH_PARENT, -2).apply { topMargin = dp(22) })
            // The retry control starts hidden and `canClose` starts visible, which matches the
            // initial WAITING state without a call to `showState`.
            addView(retry, LayoutParams(LayoutParams.MATCH_PARENT, dp(61)).apply { topMargin = dp(14) })
        }
        addView(center, LayoutParams(LayoutParams.MATCH_PARENT, -2).apply { topMargin = dp(10) })

        addView(Button(context).apply { text = UiLocalizer.ui("Вернуться в дневник"); textSize = 16.5f; StandardUi.outlinedButton(this); setOnClickListener { onDiary() } }, LayoutParams(LayoutParams.MATCH_PARENT, dp(61)).apply { topMargin = dp(12) })
        addView(LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL
            addView(image(R.drawable.food_upload_info_approved), LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(8) }); addView(footer, LayoutParams(0, -2, 1f)) }, LayoutParams(LayoutParams.MATCH_PARENT, -2).apply { topMargin = dp(10); bottomMargin = dp(8) })
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At a density of 2.75, dp(10)
     * gives 27.5 + 0.5 = 28.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * All text views use the brand ink colour and no font padding, and the weight defaults to 400
     * unless bold text is asked for.
     */
    private fun copy(value: String, size: Float, weight: Int = 400): TextView = TextView(context).apply { text = value; textSize = size; AppTypography.applyTypeface(this, weight); includeFontPadding = false; setTextColor(context.getColor(R.color.brand_ink)) }
    /**
     * Images are decorative for accessibility. The preview and the retry icon reuse this helper.
     */
    private fun image(asset: Int): ImageView = ImageView(context).apply { setImageResource(asset); scaleType = ImageView.ScaleType.FIT_CENTER; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    fun setPhoto(bitmap: Bitmap?, timestamp: String, hasDraft: Boolean = true) {
        // A null bitmap hides the preview instead of leaving the placeholder icon shown.
        if (bitmap != null) preview.setImageBitmap(bitmap) else preview.visibility = GONE
        dateLabel.text = timestamp
        // If `hasDraft` is true, the saved label keeps its current text. `setRequest` also writes
        // this label, so whichever of the two runs last decides the wording.
        if (!hasDraft) savedLabel.text = UiLocalizer.ui("Запрос сохранён на телефоне")
    }

    /**
     * Stores the request flags first so that the following `showState` call picks them up when it
     * redraws the current state.
     */
    fun setRequest(isManual: Boolean, name: String, error: String) {
        manual = isManual; failureReason = error
        // Typed requests show the entered name as the title, while photo uploads keep the generic
        // photo title.
        requestTitle.text = if (isManual) name else UiLocalizer.ui("Фото еды")
        savedLabel.text = UiLocalizer.ui(if (manual) "Запрос сохранён на телефоне" else "Фото сохранено на телефоне")
        showState(currentState)
    }

    /**
     * Texts are chosen in three layers, each able to overwrite the last: the photo wording, then
     * the typed-request wording when `manual` is set, then the stored failure reason for ERROR.
     * For example, a manual ERROR with reason "timeout" ends with the manual title and "timeout"
     * as the body.
     */
    fun showState(state: State) {
        currentState = state
        illustration.setImageResource(when (state) { State.WAITING -> R.drawable.food_upload_wait_approved; State.PROCESSING -> R.drawable.food_upload_processing_approved; State.ERROR -> R.drawable.food_upload_error_approved })
        statusTitle.text = UiLocalizer.ui(when (state) { State.WAITING -> "Ожидаем интернет"; State.PROCESSING -> "Обрабатываем фото"; State.ERROR -> "Не удалось получить\nрезультат" })
        statusBody.text = UiLocalizer.ui(when (state) { State.WAITING -> "Фото отправится, когда появится связь."; State.PROCESSING -> "Отправляем фото и получаем оценку AI."; State.ERROR -> "Фото сохранено. Повторите попытку позже." })
        // Manually entered requests replace the photo wording
        if (manual) {
            statusTitle.text = UiLocalizer.ui(when (state) { State.WAITING -> "Ожидаем интернет"; State.PROCESSING -> "Оцениваем калорийность…"; State.ERROR -> "Не удалось получить\nрезультат" })
            statusBody.text = UiLocalizer.ui(when (state) { State.WAITING -> "Запрос отправится, когда появится связь."; State.PROCESSING -> "Отправляем запрос и получаем оценку AI."; State.ERROR -> "Запрос сохранён на телефоне" })
        }
        // A blank or whitespace-only reason leaves the default error body in place.
        if (state == State.ERROR && failureReason.isNotBlank()) statusBody.text = UiLocalizer.ui(failureReason)
        // Each state shows exactly one set of controls: PROCESSING shows the progress bar, ERROR
        // shows retry and hides the "can close" hint, and WAITING shows only the hint.
        progress.visibility = if (state == State.PROCESSING) VISIBLE else GONE
        retry.visibility = if (state == State.ERROR) VISIBLE else GONE
        canClose.visibility = if (state == State.ERROR) GONE else VISIBLE
        footer.text = UiLocalizer.ui(when (state) { State.WAITING -> "Статус задания будет виден в дневнике."; State.PROCESSING -> "Результат появится в дневнике после обработки."; State.ERROR -> "Повторная попытка использует это же задание." })
    }

    /**
     * Set only by `setRequest` and read by `showState`. It stays false until `setRequest` is
     * called.
     */
    private var manual = false
    private var failureReason = ""
    /**
     * Remembered so that `setRequest` can redraw whichever state was last shown.
     */
    private var currentState = State.WAITING
}
