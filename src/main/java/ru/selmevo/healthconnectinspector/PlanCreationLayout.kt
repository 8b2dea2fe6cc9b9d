/*
 * Rebuilds an inflated training-plan creation panel in place and lets callers show status text
 * inside it. decorate takes the goal input, generate button, summary text and the first
 * TrainingBaselineForm child out of the body and clears it. It then re-adds them in a fixed order,
 * together with a banner, a goal header, a hint line and a status TextView marked with STATUS_TAG.
 * showStatus finds that TextView by its tag, so it only has an effect after decorate has run on
 * the same body. In Russian the banner is a plain image; otherwise it is an image with a colour
 * fade and an overlaid text block.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object PlanCreationLayout {
    private const val STATUS_TAG = "plan-creation-status"

    fun showStatus(body: LinearLayout, message: String) {
        // Without a tagged status view, for example before decorate, the call silently does
        // nothing.
        val status = body.findViewWithTag<TextView>(STATUS_TAG) ?: return
        status.text = UiLocalizer.ui(message)
        status.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        // Posting waits until after layout, so width and height are measured before scrolling
        // parents are asked to bring the status into view; attachment and message are checked
        // again when the post runs.
        status.post {
            if (status.isAttachedToWindow && message.isNotBlank()) {
                status.requestRectangleOnScreen(Rect(0, 0, status.width, status.height), false)
            }
        }
    }

    fun decorate(context: Context, body: LinearLayout) {
        // The tag on the body is the guard that makes repeated calls no-ops, and it replaces any
        // tag the body already had.
        if (body.tag == "approved-plan-creation") return
        body.tag = "approved-plan-creation"
        val ru = AppLanguage.currentCode(context) == "ru"

        // These views are looked up before removeAllViews and kept as the same objects, so
        // anything already set on them stays in place when they are re-added below.
        val goal = body.findViewById<EditText>(R.id.trainingPlanGoalInput)
        val generate = body.findViewById<Button>(R.id.generateTrainingPlanButton)
        val summary = body.findViewById<TextView>(R.id.trainingPlanSummaryText)
        // The snapshot must be taken before clearing; only the first direct TrainingBaselineForm
        // child is kept and every other original child is dropped.
        val children = body.children().toList()
        val form = children.filterIsInstance<TrainingBaselineForm>().firstOrNull()
        // Clearing is needed because a view can have only one parent, and re-adding goal or
        // generate while they are still attached would throw.
        body.removeAllViews()
        body.setPadding(context.dp(16), context.dp(8), context.dp(16), context.dp(16))
        body.background = null

        val banner = ImageView(context).apply {
            setImageResource(R.drawable.plan_creation_banner_approved)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = tr(
                "Ваша цель — ваш план. С учётом подготовки и расписания",
                "Your goal, your plan. Based on fitness and schedule",
            )
        }
        if (ru) {
            body.addView(banner, LinearLayout.LayoutParams(-1, -2))
        } else {
            // The panel colour fills the rounded background and the left part of the fade, so it
            // has to match the theme.
            val panel = if (AppAppearance.dark(context)) 0xFF172943.toInt() else 0xFFF1FAFF.toInt()
            val text = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
                addView(label(context, UiLocalizer.ui("Ваша цель — ваш план"), 21f, true))
                val caption = label(context, UiLocalizer.ui("С учётом подготовки и расписания"), 14f)
                caption.setTextColor(context.getColor(R.color.brand_text_secondary))
                addView(caption, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(4) })
            }
            val composite = object : FrameLayout(context) {
                // Height follows the banner's aspect ratio, but never clips the text block.
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    val width = MeasureSpec.getSize(widthMeasureSpec)
                    val textLayout = text.layoutParams
                    // With a width of 1000px, the text block gets 640px and the fade view 730px,
                    // so the fade always reaches past the text.
                    textLayout.width = (width * 0.64f).toInt()
                    // Index 1 is the gradient view, which relies on the add order below: banner
                    // first, then gradient, then text.
                    getChildAt(1).layoutParams.width = (width * 0.73f).toInt()
                    // The text is measured at its exact width with unbounded height to find its
                    // natural height.
                    text.measure(
                        MeasureSpec.makeMeasureSpec(text.layoutParams.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    )
                    val drawable = banner.drawable
                    // A 1200x600 drawable at width 1000 gives 500px; if the text measures 540px,
                    // the frame is made exactly 540px tall.
                    val imageHeight = (width * (drawable.intrinsicHeight.toFloat() / drawable.intrinsicWidth)).toInt()
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(maxOf(imageHeight, text.measuredHeight), MeasureSpec.EXACTLY),
                    )
                }
            }.apply {
                background = StandardUi.shape(context, panel, 8, true)
                // Clips the banner and overlays to the outline of the background shape.
                clipToOutline = true
                addView(banner, FrameLayout.LayoutParams(-1, -1))
                addView(
                    View(context).apply {
                        // Ten evenly spaced stops keep the colour solid for the first 8/9 of the
                        // view and fade it only in the last ninth; the mask keeps the RGB and
                        // zeroes the alpha.
                        background = GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            intArrayOf(panel, panel, panel, panel, panel, panel, panel, panel, panel, panel and 0x00FFFFFF),
                        )
                    },
                    FrameLayout.LayoutParams(0, -1, Gravity.LEFT),
                )
                addView(text, FrameLayout.LayoutParams(0, -2, Gravity.LEFT or Gravity.CENTER_VERTICAL))
                foreground = StandardUi.shape(context, Color.TRANSPARENT, 8, true)
            }
            body.addView(composite, LinearLayout.LayoutParams(-1, -2))
        }

        val goalHeader = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val goalIcon = ImageView(context).apply {
            setImageResource(R.drawable.ic_training_goal_approved)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        goalHeader.addView(goalIcon, LinearLayout.LayoutParams(context.dp(30), context.dp(30)))
        val goalTitle = label(context, tr("Цель", "Goal"), 20f, true)
        goalHeader.addView(
            goalTitle,
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = context.dp(10) },
        )
        body.addView(
            goalHeader,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = context.dp(10)
                bottomMargin = context.dp(8)
            },
        )
        goal.hint = tr(
            "Например: хочу 5 км быстрее 20 минут. Могу заниматься вт и чт в 19:00, вс утром.",
            "For example: 5 km under 20 minutes. Available Tue and Thu at 19:00, Sunday morning.",
        )
        // The box shows 4 to 8 lines and is at least 120dp tall.
        goal.minLines = 4
        goal.minHeight = context.dp(120)
        goal.maxLines = 8
        goal.textSize = 16f
        AppTypography.applyTypeface(goal, 400)
        goal.setPadding(context.dp(10), context.dp(8), context.dp(10), context.dp(8))
        goal.setBackgroundResource(R.drawable.bg_input)
        body.addView(goal, LinearLayout.LayoutParams(-1, -2))
        val hint = label(
            context,
            tr(
                "Укажите желаемый результат, срок и удобное расписание. До 20 000 символов.",
                "Specify the desired result, deadline and preferred schedule. Up to 20,000 characters.",
            ),
            14f,
        )
        hint.setTextColor(context.getColor(R.color.brand_text_secondary))
        body.addView(
            hint,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(5) },
        )

        // The baseline form is optional and is placed between the hint and the button only if one
        // was found.
        form?.let {
            body.addView(
                it,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(16) },
            )
        }

        generate.text = tr("Составить план", "Create plan")
        StandardUi.button(generate)
        // The 24dp bounds set here are the icon size that the centering listener below assumes.
        val sparkles = context.getDrawable(R.drawable.plan_creation_sparkles_foreground)!!.apply {
            setBounds(0, 0, context.dp(24), context.dp(24))
        }
        // setCompoundDrawables uses the bounds set above, and clearing the tint keeps the
        // drawable's own colours.
        generate.setCompoundDrawables(sparkles, null, null, null)
        generate.compoundDrawableTintList = null
        generate.compoundDrawablePadding = context.dp(10)
        body.addView(
            generate,
            LinearLayout.LayoutParams(-1, context.dp(61)).apply { topMargin = context.dp(8) },
        )
        // showStatus locates this view by STATUS_TAG; the polite live region lets accessibility
        // services announce new status text.
        val status = label(context, "", 15f).apply {
            tag = STATUS_TAG
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        body.addView(
            status,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(8) },
        )
        // Centers the icon and label together inside the full-width button.
        generate.viewTreeObserver.addOnGlobalLayoutListener {
            // Content width is the text width plus the 24dp icon plus the 10dp gap. For example, a
            // 360px button with 150px of text at density 1 gives 184px, so the padding is 88px,
            // never less than 12dp.
            val contentWidth = generate.paint.measureText(generate.text.toString()) + context.dp(24) + context.dp(10)
            val padding = ((generate.width - contentWidth) / 2).toInt().coerceAtLeast(context.dp(12))
            // Padding is set only when it changes, because setPadding triggers another layout and
            // the listener runs again on every layout pass.
            if (generate.paddingLeft != padding || generate.paddingRight != padding) {
                generate.setPadding(padding, context.dp(11), padding, context.dp(11))
            }
        }
        // The summary starts hidden and is placed last, below the status line.
        summary.visibility = View.GONE
        body.addView(
            summary,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(8) },
        )
    }

    /**
     * Takes a list snapshot of the current children, which stays valid after they are removed.
     */
    private fun ViewGroup.children() = (0 until childCount).map(::getChildAt)

    /**
     * Returns the first string passed through UiLocalizer.ui.
     */
    private fun tr(ru: String, en: String) = UiLocalizer.ui(ru)

    /**
     * Adds 0.5 before truncating so positive values round to the nearest pixel: 5dp at density 1.5
     * is 7.5, which becomes 8.
     */
    private fun Context.dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Builds a TextView with brand ink colour and no extra font padding; bold selects weight 700,
     * otherwise 400.
     */
    private fun label(context: Context, text: String, size: Float, bold: Boolean = false) =
        TextView(context).apply {
            this.text = text
            textSize = size
            includeFontPadding = false
            setTextColor(context.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, if (bold) 700 else 400)
        }
}
