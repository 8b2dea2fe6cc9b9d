/*
 * Switches the home screen between a normal view, a "no data" prompt, a first-load skeleton view,
 * a one-line loading status and an offline banner, by looking up views on the given activity and
 * changing them directly. No state is kept between calls apart from the fixed id and title arrays,
 * so each method sets every property it relies on. showOffline builds on showNoData or clear and
 * then overwrites the message card and button. clear undoes the skeleton foregrounds, disabling
 * and grayscale that showInitialLoading and showNoData put on the cards. The two private Drawable
 * classes paint those skeletons as view foregrounds.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible

object HomeStatePresentation {
    /**
     * Six card ids, paired by position with loadingTitles; the weight container is last and has no
     * entry in values.
     */
    private val cards = intArrayOf(
        R.id.metricStepsCard, R.id.metricSleepCard, R.id.metricDistanceCard,
        R.id.metricRhrCard, R.id.metricWorkoutCard, R.id.weightMetricContainer
    )
    /**
     * Only five value fields; the weight card is not listed here and is reset through
     * WeightCard.setUnavailable in showNoData instead.
     */
    private val values = intArrayOf(
        R.id.metricStepsValue, R.id.metricSleepValue, R.id.metricDistanceValue,
        R.id.metricRhrValue, R.id.metricWorkoutValue
    )
    /**
     * Must stay the same length and order as cards, because showInitialLoading indexes this array
     * by a card's position, so a seventh card without a title would throw
     * ArrayIndexOutOfBoundsException.
     */
    private val loadingTitles = arrayOf("Шаги", "Сон", "Дистанция", "Пульс покоя", "Тренировки", "Вес")

    /**
     * Removes skeleton foregrounds, re-enables and un-grays every card and shows the training
     * block, but leaves value texts, deltas, assessment bars and homeUpdateStatus as they were.
     */
    fun clear(activity: Activity) {
        activity.findViewById<View>(R.id.homeStateMessageCard).isVisible = false
        activity.findViewById<View>(R.id.homeStateActionContainer).isVisible = false
        activity.findViewById<View>(R.id.homeTrainingContainer).isVisible = true
        cards.forEach { id ->
            activity.findViewById<View>(id).foreground = null
            activity.findViewById<View>(id).isEnabled = true
            MetricIllustrations.setGrayscale(activity.findViewById(id), false)
        }
        // The calorie balance is not in cards, so its skeleton foreground and disabled state from
        // showInitialLoading are undone separately; it never receives grayscale.
        val balance = activity.findViewById<FoodBalanceView>(R.id.homeCalorieBalance)
        balance.foreground = null
        balance.isEnabled = true
    }

    /**
     * openSync runs on each tap of the primary button, and setting the listener replaces any
     * earlier one, such as retry from showOffline.
     */
    fun showNoData(activity: Activity, openSync: () -> Unit) {
        activity.findViewById<View>(R.id.homeTrainingContainer).isVisible = false
        activity.findViewById<TextView>(R.id.homeUpdateStatus).isVisible = false
        activity.findViewById<LinearLayout>(R.id.homeStateMessageCard).apply {
            isVisible = true
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.bg_home_state_info)
            // The second child gets width 0 with weight 1 so it fills the row beside the icon; 9dp
            // becomes 18px at density 2.0. Each state sets this again because the previous state
            // may have left wrap-content params.
            getChildAt(1).layoutParams =
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = (9 * resources.displayMetrics.density).toInt()
                }
        }
        activity.findViewById<ImageView>(R.id.homeStateMessageIcon)
            .setImageResource(R.drawable.home_state_no_data_approved)
        activity.findViewById<TextView>(R.id.homeStateMessageTitle).apply {
            text = UiLocalizer.ui("Показателей пока нет")
            setTextColor(activity.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, 700)
            textSize = 14f
        }
        activity.findViewById<TextView>(R.id.homeStateMessageText).apply {
            text = UiLocalizer.ui("Откройте синхронизацию, чтобы получить данные.")
            isVisible = true
            maxLines = 1
        }
        activity.findViewById<View>(R.id.homeStateActionContainer).isVisible = true
        activity.findViewById<TextView>(R.id.homeStateActionFootnote).text =
            UiLocalizer.ui("Данные появятся после получения.")
        activity.findViewById<Button>(R.id.homeStatePrimaryAction).apply {
            isVisible = true
            text = UiLocalizer.ui("Открыть синхронизацию")
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.bg_default_button)
            // Clears compound drawables; the retry icon from showOffline lives in a text span, so
            // replacing the text below removes it.
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            setOnClickListener { openSync() }
        }
        values.forEach { id ->
            activity.findViewById<TextView>(id).apply {
                text = "—"
                setTextColor(0xFF081F3B.toInt())
            }
        }
        (activity.findViewById<LinearLayout>(R.id.weightMetricContainer).getChildAt(0) as? WeightCard)
            ?.setUnavailable()

        // Deltas and grayscale cover all six ids, including the weight container, while values
        // above covers only five.
        val dashboard = activity.findViewById<MetricDashboardLayout>(R.id.metricDashboard)
        cards.forEach { id ->
            MetricIllustrations.setGrayscale(activity.findViewById(id), true)
            dashboard.setDelta(id, "—", 0xFF081F3B.toInt())
        }

        // A null value is passed for both assessments, the same call showInitialLoading makes.
        activity.findViewById<VerticalAssessmentView>(R.id.physicalLoadBar)
            .setAssessment("Физическая нагрузка", null, 0xFF081F3B.toInt())
        activity.findViewById<VerticalAssessmentView>(R.id.recoveryScoreBar)
            .setAssessment("Восстановление", null, 0xFF081F3B.toInt())
        activity.findViewById<FoodBalanceView>(R.id.homeCalorieBalance).setSnapshot(null, null)
        activity.findViewById<View>(R.id.recommendationCard).isVisible = false
    }

    /**
     * Covers every card and the calorie balance with a skeleton and disables them so they take no
     * taps; values, deltas and grayscale are left untouched, and clear is what removes the
     * skeletons.
     */
    fun showInitialLoading(activity: Activity) {
        activity.findViewById<View>(R.id.homeTrainingContainer).isVisible = false
        activity.findViewById<TextView>(R.id.homeUpdateStatus).isVisible = false
        activity.findViewById<LinearLayout>(R.id.homeStateMessageCard).apply {
            isVisible = true
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_home_state_info)
            // Wrap-content width, together with CENTER gravity, keeps the icon and the short title
            // centred as one group instead of stretching the text column.
            getChildAt(1).layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = (4 * resources.displayMetrics.density).toInt()
            }
        }
        activity.findViewById<ImageView>(R.id.homeStateMessageIcon)
            .setImageResource(R.drawable.home_state_loading_approved)
        activity.findViewById<TextView>(R.id.homeStateMessageTitle).apply {
            text = UiLocalizer.ui("Получаем показатели…")
            setTextColor(0xFF0875DF.toInt())
            AppTypography.applyTypeface(this, 400)
            textSize = 11f
        }
        // Only the title is shown in this state, so the body line is hidden.
        activity.findViewById<TextView>(R.id.homeStateMessageText).isVisible = false
        cards.forEachIndexed { index, id ->
            activity.findViewById<View>(id).apply {
                // A new drawable is built on each call, with the title localized at that moment.
                foreground = MetricSkeletonDrawable(activity, UiLocalizer.ui(loadingTitles[index]))
                isEnabled = false
            }
        }
        activity.findViewById<VerticalAssessmentView>(R.id.physicalLoadBar)
            .setAssessment("Физическая нагрузка", null, 0xFF081F3B.toInt())
        activity.findViewById<VerticalAssessmentView>(R.id.recoveryScoreBar)
            .setAssessment("Восстановление", null, 0xFF081F3B.toInt())
        activity.findViewById<FoodBalanceView>(R.id.homeCalorieBalance).apply {
            foreground = CalorieSkeletonDrawable(activity)
            isEnabled = false
        }
        activity.findViewById<View>(R.id.recommendationCard).isVisible = false
        activity.findViewById<View>(R.id.homeStateActionContainer).isVisible = true
        // The action container stays visible so its footnote shows, while the button itself is
        // hidden.
        activity.findViewById<Button>(R.id.homeStatePrimaryAction).isVisible = false
        activity.findViewById<TextView>(R.id.homeStateActionFootnote).text =
            UiLocalizer.ui("Можно перейти в другие разделы.")
    }

    /**
     * Changes only the status line; cards and messages stay as they are. showNoData,
     * showInitialLoading and showOffline hide this line again.
     */
    fun showCompactLoading(activity: Activity) {
        activity.findViewById<TextView>(R.id.homeUpdateStatus).apply {
            text = UiLocalizer.ui("Получаем показатели…")
            isVisible = true
        }
    }

    /**
     * With a null savedLabel, showNoData fills the placeholders, and its empty sync callback is
     * replaced by retry below; otherwise clear keeps the displayed cards. Either way the message
     * card is then rewritten with offline content.
     */
    fun showOffline(activity: Activity, savedLabel: String?, retry: () -> Unit) {
        if (savedLabel == null) showNoData(activity) {} else clear(activity)
        activity.findViewById<View>(R.id.homeTrainingContainer).isVisible = false
        activity.findViewById<View>(R.id.recommendationCard).isVisible = false
        activity.findViewById<TextView>(R.id.homeUpdateStatus).isVisible = false
        activity.findViewById<LinearLayout>(R.id.homeStateMessageCard).apply {
            isVisible = true
            gravity = Gravity.CENTER_VERTICAL
            // The error background sets this state apart from the info background used by the
            // other states.
            setBackgroundResource(R.drawable.bg_home_state_error)
            getChildAt(1).layoutParams =
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = (9 * resources.displayMetrics.density).toInt()
                }
        }
        activity.findViewById<ImageView>(R.id.homeStateMessageIcon)
            .setImageResource(R.drawable.home_state_offline_approved)
        activity.findViewById<TextView>(R.id.homeStateMessageTitle).apply {
            text = UiLocalizer.ui("Нет связи с сервером")
            setTextColor(activity.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, 700)
            textSize = 12f
        }
        activity.findViewById<TextView>(R.id.homeStateMessageText).apply {
            // With a label the text has two lines, the fixed notice and then savedLabel, which is
            // why maxLines is 2.
            text = if (savedLabel != null) {
                "${UiLocalizer.ui("Показаны сохранённые данные")}\n$savedLabel"
            } else {
                UiLocalizer.ui("Сохранённых данных пока нет")
            }
            isVisible = true
            maxLines = 2
            setTextColor(0xFF53678E.toInt())
            textSize = 10f
        }
        activity.findViewById<View>(R.id.homeStateActionContainer).isVisible = true
        activity.findViewById<Button>(R.id.homeStatePrimaryAction).apply {
            isVisible = true
            setTextColor(0xFF087CFF.toInt())
            setBackgroundResource(R.drawable.bg_home_retry_button)
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            // 22dp is 66px at density 3. Bounds must be set by hand because a Drawable's bounds
            // start empty, which would give the span nothing to draw.
            val iconSize = (22 * resources.displayMetrics.density).toInt()
            val icon = ResourcesCompat.getDrawable(
                resources, R.drawable.ic_home_refresh, activity.theme
            )!!.apply { setBounds(0, 0, iconSize, iconSize) }
            // The leading object replacement character is rendered as the refresh icon
            text = SpannableString("\uFFFC  ${UiLocalizer.ui("Повторить")}").apply {
                // The span covers only index 0, the replacement character; the two spaces after it
                // keep the icon apart from the label.
                setSpan(CenteredIconSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // Replaces the listener set by showNoData, so a tap retries instead of opening sync.
            setOnClickListener { retry() }
        }
        activity.findViewById<TextView>(R.id.homeStateActionFootnote).text =
            UiLocalizer.ui("Данные могут быть неактуальны.")
    }

    /**
     * Paints a card-shaped placeholder: rounded surface fill, thin border, the metric title and
     * one grey bar. Colours, typeface and densities are read once at construction, and all
     * positions are in dp scaled by density.
     */
    private class MetricSkeletonDrawable(
        activity: Activity,
        private val title: String
    ) : Drawable() {
        private val density = activity.resources.displayMetrics.density
        /**
         * Text size uses scaledDensity so the title follows the user's font scale, while shapes
         * use density.
         */
        private val scaledDensity = activity.resources.displayMetrics.scaledDensity
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val typeface = AppTypography.typeface(activity, 400)
        private val border = activity.getColor(R.color.brand_border)
        private val surface = activity.getColor(R.color.brand_surface)
        private val ink = activity.getColor(R.color.brand_ink)

        override fun draw(canvas: Canvas) {
            val rect = RectF(bounds)
            // A gradient from surface to surface fills with the flat surface colour.
            paint.shader = LinearGradient(
                0f, 0f, 0f, rect.bottom,
                surface, surface, Shader.TileMode.CLAMP
            )
            canvas.drawRoundRect(rect, 9 * density, 9 * density, paint)
            // The shader must be cleared first, since while it is set it overrides paint.color for
            // the border and text.
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.6f * density
            paint.color = border
            // Insetting by half the stroke keeps the line inside the bounds: 0.6dp at density 2 is
            // a 1.2px stroke, inset by 0.6px.
            canvas.drawRoundRect(
                RectF(rect).apply { inset(paint.strokeWidth / 2f, paint.strokeWidth / 2f) },
                9 * density, 9 * density, paint
            )
            // The paint is shared between draw calls, so returning to FILL here also means the
            // next draw starts with a filled background.
            paint.style = Paint.Style.FILL
            paint.color = ink
            paint.textSize = 12 * scaledDensity
            paint.typeface = typeface
            // The title baseline sits 22dp down and 8dp in from the left edge.
            canvas.drawText(title, 8f * density, 22f * density, paint)
            paint.color = border
            // The bar spans from 8dp to 72% of the width, 35dp to 50dp high; with a width of 300px
            // its right edge is 216px.
            canvas.drawRoundRect(
                8f * density,
                35f * density,
                rect.width() * 0.72f,
                50f * density,
                5f * density,
                5f * density,
                paint
            )
        }

        /**
         * Alpha and the colour filter both go to the single shared paint, then the drawable asks
         * to be redrawn.
         */
        override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter; invalidateSelf()
        }

        /**
         * Translucent because the rounded corners leave pixels uncovered.
         */
        @Deprecated("Drawable opacity is no longer used by Android")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * Placeholder for the calorie balance: a rounded card with three short grey bars on its
     * vertical centre line.
     */
    private class CalorieSkeletonDrawable(activity: Activity) : Drawable() {
        private val density = activity.resources.displayMetrics.density
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val border = activity.getColor(R.color.brand_border)
        private val surface = activity.getColor(R.color.brand_surface)
        private val ink = activity.getColor(R.color.brand_ink)

        override fun draw(canvas: Canvas) {
            val rect = RectF(bounds)
            // Style is FILL here because the previous draw ended in FILL, and a new Paint starts
            // that way.
            paint.color = surface
            canvas.drawRoundRect(rect, 10 * density, 10 * density, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.6f * density
            paint.color = border
            canvas.drawRoundRect(
                RectF(rect).apply { inset(paint.strokeWidth / 2f, paint.strokeWidth / 2f) },
                10 * density, 10 * density, paint
            )
            paint.style = Paint.Style.FILL
            paint.color = border
            // Each bar is 22% of the width and centred at 17%, 50% and 83%; with a width of 400px
            // the bars span 24–112, 156–244 and 288–376px, each 8dp tall around centerY.
            val sectionWidth = rect.width() * 0.22f
            val centerY = rect.centerY()
            val lineHeight = 8 * density
            listOf(0.17f, 0.50f, 0.83f).forEach { position ->
                val centerX = rect.width() * position
                canvas.drawRoundRect(
                    centerX - sectionWidth / 2f,
                    centerY - lineHeight / 2f,
                    centerX + sectionWidth / 2f,
                    centerY + lineHeight / 2f,
                    3f * density,
                    3f * density,
                    paint
                )
            }
        }

        /**
         * Same shared-paint alpha and filter handling as the metric skeleton.
         */
        override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter; invalidateSelf()
        }

        @Deprecated("Drawable opacity is no longer used by Android")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
