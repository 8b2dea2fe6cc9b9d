/*
 * Lays out six metric tiles in a two-column, three-row grid between two full-height side rails,
 * with every gap scaled from an 810-unit reference width. After inflation it adds title, unit and
 * delta lines to the first five tiles, fixes their value-line typography and applies the scene
 * artwork. onMeasure stores the computed sizes in fields that onLayout then reads, so layout
 * relies on a prior measure pass. setDelta updates a tile's tagged delta line, and
 * ensureNightTextContrast recolours the tiles' text in dark mode.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class MetricDashboardLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {
    /**
     * Screen density, read once and used by dp() for every pixel conversion.
     */
    private val density: Float = context.resources.displayMetrics.density
    /**
     * Order matters: the index selects the tooltip metric, the label, the artwork scene and the
     * grid cell. Only the first five tiles get text lines, so the weight tile gets none.
     */
    private val tileIds = intArrayOf(
        R.id.metricStepsCard, R.id.metricSleepCard, R.id.metricDistanceCard,
        R.id.metricRhrCard, R.id.metricWorkoutCard, R.id.weightMetricContainer
    )
    /**
     * onMeasure writes these values and onLayout reads them; all are zero until the first measure
     * pass.
     */
    private var railWidth = 0
    private var railGap = 0
    private var columnGap = 0
    private var rowGap = 0
    private var tileWidth = 0
    private var tileHeight = 0
    private var contentHeight = 0
    /**
     * The (dark mode, female art) pair the artwork was last applied for; null forces the first
     * refresh to run.
     */
    private var artworkKey: Pair<Boolean, Boolean>? = null

    /**
     * Adding 0.5 rounds to the nearest pixel, for example 18 dp at density 2.75 gives 49.5 + 0.5 =
     * 50.
     */
    private fun dp(value: Int): Int = (value * density + 0.5f).toInt()

    override fun onFinishInflate() {
        super.onFinishInflate()
        refreshArtwork()
        // Pairs each tile with Metric.entries by position, so that enum needs at least six entries
        // in tile order.
        tileIds.forEachIndexed { index, id ->
            MetricHoldTooltip.attach(findViewById(id), MetricHoldTooltip.Metric.entries[index])
        }
        // Each of the first five tiles gets a title on top and a delta line at the bottom.
        listOf("Шаги", "Сон", "Дистанция", "Пульс покоя", "Тренировки").forEachIndexed { index, label ->
            val body = findViewById<LinearLayout>(tileIds[index])
            // Inserting the title at index 0 moves the tile's existing first child to index 1,
            // which is why the value loop below reads getChildAt(1).
            body.addView(TextView(context).apply {
                text = UiLocalizer.text(context, label)
                textSize = 11f
                includeFontPadding = false
                textScaleX = 0.93f
                gravity = Gravity.TOP or Gravity.LEFT
                typeface = AppTypography.typeface(context, 400)
                setTextColor(context.getColor(R.color.metric_illustration_ink))
                maxLines = 1
                setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }, 0, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(18)))
            // Only the fourth tile, which shows the resting-heart scene, gets a unit line. It is
            // appended after the existing children and before the delta line.
            if (index == 3) {
                body.addView(TextView(context).apply {
                    text = UiLocalizer.text(context, "уд/мин")
                    textSize = 11f
                    includeFontPadding = false
                    gravity = Gravity.TOP or Gravity.LEFT
                    typeface = AppTypography.typeface(context, 400)
                    setTextColor(context.getColor(R.color.metric_illustration_ink))
                }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(14)))
            }
            body.addView(TextView(context).apply {
                // setDelta finds this view by its tag; the dash is shown until a delta is set.
                tag = "metric-delta"
                text = "—"
                textSize = 13f
                includeFontPadding = false
                maxLines = 1
                gravity = Gravity.TOP or Gravity.LEFT
                textScaleX = when (index) {
                    0 -> 1.055f
                    1 -> 0.900f
                    else -> 1.0f
                }
                typeface = AppTypography.typeface(context, 400)
                setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(18)))
        }
        // Value lines use fixed sizes and weights instead of auto-sizing.
        tileIds.take(5).forEachIndexed { index, id ->
            val value = findViewById<LinearLayout>(id).getChildAt(1) as? TextView ?: return@forEachIndexed
            value.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
            value.textSize = 23f
            val weight = when (index) {
                0 -> 525
                1 -> 500
                2 -> 655
                3 -> 587
                4 -> 620
                else -> 675
            }
            value.typeface = AppTypography.typeface(context, weight)
            // Turning fake bold off leaves the weight to come only from the chosen typeface.
            value.paint.isFakeBoldText = false
            value.minimumHeight = dp(25)
            // Wrap-content height with a 25 dp minimum lets larger text grow the line without
            // shrinking it below that floor.
            value.layoutParams = (value.layoutParams as LayoutParams).apply {
                height = LayoutParams.WRAP_CONTENT
            }
            // Tiles 0, 1, 3 and 4 override the 23 sp default size and scale; tile 2 keeps it.
            when (index) {
                0 -> {
                    value.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
                    value.textSize = 20.8f
                    value.textScaleX = 1.038f
                }
                1 -> {
                    value.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
                    value.textSize = 20.8f
                    value.textScaleX = 0.895f
                }
                3 -> {
                    value.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
                    value.textSize = 21f
                    value.textScaleX = 1.071f
                }
                4 -> {
                    value.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
                    value.textSize = 29f
                    value.textScaleX = 0.900f
                    value.layoutParams = (value.layoutParams as LayoutParams).apply {
                        height = LayoutParams.WRAP_CONTENT
                    }
                }
            }
        }
    }

    /**
     * Re-applies all six scenes only when the appearance key changes, then invalidates both rails
     * so they redraw under the new appearance.
     */
    fun refreshArtwork() {
        val key = AppAppearance.dark(context) to HomeReferenceArt.female()
        if (artworkKey == key) return
        listOf(
            MetricIllustrations.Scene.STEPS,
            MetricIllustrations.Scene.SLEEP,
            MetricIllustrations.Scene.DISTANCE,
            MetricIllustrations.Scene.RESTING_HEART,
            MetricIllustrations.Scene.WORKOUT,
            MetricIllustrations.Scene.WEIGHT
        ).forEachIndexed { index, scene ->
            MetricIllustrations.apply(findViewById(tileIds[index]), scene)
        }
        findViewById<View>(R.id.physicalLoadBar).invalidate()
        findViewById<View>(R.id.recoveryScoreBar).invalidate()
        // The key is stored only after the scenes have been applied.
        artworkKey = key
    }

    /**
     * Does nothing in light mode. In dark mode it walks every tile's view tree.
     */
    fun ensureNightTextContrast() {
        if (!AppAppearance.dark(context)) return
        tileIds.forEach { tileId ->
            findViewById<View>(tileId)?.let { visit(it) }
        }
    }

    private fun visit(view: View) {
        if (view is TextView) {
            // Calls setTextColor only when readableColor returns a different colour, which avoids
            // redundant updates.
            val fixed = AppAppearance.readableColor(context, view.currentTextColor, 0xFF0A1834.toInt())
            if (fixed != view.currentTextColor) view.setTextColor(fixed)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) visit(view.getChildAt(index))
        }
    }

    /**
     * A null text shows the dash placeholder. If the card has no tagged delta line, nothing
     * changes.
     */
    fun setDelta(cardId: Int, text: String?, color: Int) {
        findViewById<LinearLayout>(cardId).findViewWithTag<TextView>("metric-delta")?.apply {
            this.text = text ?: "—"
            setTextColor(color)
        }
    }

    /**
     * Example: 1080 px of content gives scale 1.3333, rail 121, rail gap 22, column gap 17, row
     * gap 10 and tile width (1080 - 242 - 44 - 17) / 2 = 388.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val baseWidth = 810
        val availableWidth = resolveSize(
            dp(326) + paddingLeft + paddingRight,
            widthMeasureSpec
        )
        val content = (availableWidth - paddingLeft - paddingRight).coerceAtLeast(1)
        val scale = content / baseWidth.toFloat()
        railWidth = (91 * scale).toInt()
        railGap = (17 * scale).toInt()
        columnGap = (13 * scale).toInt()
        rowGap = (8 * scale).toInt()
        // Clamping to at least 1 keeps the exact measure specs positive on very narrow widths.
        tileWidth = ((content - railWidth * 2 - railGap * 2 - columnGap) / 2).coerceAtLeast(1)
        // Font scale is clamped to at least 1, so larger system text can raise the 92 dp floor but
        // smaller text never lowers it. At density 3 and the width above this gives max(300, 276)
        // = 300.
        tileHeight = maxOf(
            (225 * scale).toInt(),
            (dp(92) * resources.configuration.fontScale.coerceAtLeast(1f)).toInt()
        )
        // Both rails span all three rows plus the two row gaps: 3 × 300 + 2 × 10 = 920 in the
        // example.
        contentHeight = tileHeight * 3 + rowGap * 2

        tileIds.forEach { id ->
            findViewById<View>(id).measure(exact(tileWidth), exact(tileHeight))
        }
        findViewById<View>(R.id.physicalLoadBar).measure(exact(railWidth), exact(contentHeight))
        findViewById<View>(R.id.recoveryScoreBar).measure(exact(railWidth), exact(contentHeight))

        val desiredHeight = contentHeight + paddingTop + paddingBottom
        // The width is taken from the spec as resolved above, and the height wraps the grid.
        setMeasuredDimension(
            availableWidth,
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Any space left over after integer rounding is split evenly on both sides. In the example
        // the content is 1079 of 1080 px, so the offset is 0.
        val desiredContentWidth = railWidth * 2 + railGap * 2 + tileWidth * 2 + columnGap
        val startX = paddingLeft +
            (width - paddingLeft - paddingRight - desiredContentWidth) / 2
        val startY = paddingTop

        findViewById<View>(R.id.physicalLoadBar).layout(
            startX, startY, startX + railWidth, startY + contentHeight
        )
        val contentLeft = startX + railWidth + railGap

        tileIds.forEachIndexed { index, id ->
            val tileLeft = contentLeft + (index % 2) * (tileWidth + columnGap)
            val tileTop = startY + (index / 2) * (tileHeight + rowGap)
            findViewById<View>(id).layout(
                tileLeft, tileTop, tileLeft + tileWidth, tileTop + tileHeight
            )
        }

        // The right rail starts after both tile columns, the column gap and one rail gap.
        val rightRailLeft = contentLeft + tileWidth * 2 + columnGap + railGap
        findViewById<View>(R.id.recoveryScoreBar).layout(
            rightRailLeft, startY, rightRailLeft + railWidth, startY + contentHeight
        )
    }

    private fun exact(size: Int): Int = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    /**
     * Plain layout params; placement comes from onLayout, which ignores any margins.
     */
    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet) =
        LayoutParams(context, attrs)

    override fun generateLayoutParams(params: LayoutParams) = LayoutParams(params)
}
