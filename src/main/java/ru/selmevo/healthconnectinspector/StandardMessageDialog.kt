/*
 * Builds and shows a modal message dialog entirely in code: a header row (optional image, title,
 * optional close button), the message text, and one or two action buttons, all inside a ScrollView
 * passed to FitMeDialogBuilder. Every click handler reaches the dialog through dialogRef, which is
 * filled only after create(). Action buttons dismiss the dialog first and then run their callback.
 * Once the dialog is shown, a posted check compares the label widths with the laid-out row width
 * and stacks the buttons vertically if they are too wide.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object StandardMessageDialog {
    fun show(
        context: Context,
        title: String,
        message: String,
        primaryLabel: String,
        secondaryLabel: String? = null,
        cancelable: Boolean = true,
        headerAsset: Int? = null,
        secondaryDestructive: Boolean = false,
        onSecondary: (() -> Unit)? = null,
        onPrimary: () -> Unit
    ): AlertDialog {
        // Converts dp to pixels, rounding to the nearest pixel; e.g. 12 dp at density 1.5 gives 18
        // + 0.5 = 18.5, which truncates to 18.
        fun dp(value: Int): Int {
            return (value * context.resources.displayMetrics.density + 0.5f).toInt()
        }

        var dialogRef: AlertDialog? = null
        val dismiss = {
            dialogRef?.dismiss()
            Unit
        }

        fun textView(value: String, sizeSp: Float, weight: Int): TextView {
            return TextView(context).apply {
                // uiText may return null, in which case the raw string is shown unchanged.
                text = UiLocalizer.uiText(context, value) ?: value
                textSize = sizeSp
                includeFontPadding = false
                AppTypography.applyTypeface(this, weight)
                setTextColor(context.getColor(R.color.brand_ink))
            }
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            if (headerAsset != null) {
                clipChildren = false
                clipToPadding = false
            }
            setPadding(dp(20), if (headerAsset == null) dp(20) else dp(7), dp(20), dp(12))
        }

        content.addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                if (headerAsset != null) {
                    clipChildren = false
                    clipToPadding = false
                }
                if (headerAsset != null) {
                    addView(ImageView(context).apply {
                        setImageResource(headerAsset)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }, LinearLayout.LayoutParams(dp(42), dp(42)).apply {
                        marginEnd = dp(12)
                    })
                }
                // A width of 0 with weight 1 makes the title take only the space left by the icon
                // and close button, so a long title wraps instead of pushing the button out.
                addView(
                    textView(title, 22f, 700),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                // The close button appears only for cancelable dialogs, matching setCancelable
                // below.
                if (cancelable) {
                    addView(ImageButton(context).apply {
                        setImageResource(R.drawable.dialog_close_approved)
                        background = null
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        val pad = dp(14)
                        setPadding(pad, pad, pad, pad)
                        contentDescription = UiLocalizer.text(context, "Закрыть")
                        // The header-image variant overrides the image and padding set just above.
                        if (headerAsset != null) {
                            setImageResource(R.drawable.dialog_unsaved_close_approved)
                            // Uses the same rounding as dp(), written inline because dp() accepts
                            // only whole numbers.
                            val imagePad = (17.4f * resources.displayMetrics.density + 0.5f).toInt()
                            setPadding(imagePad, imagePad, imagePad, imagePad)
                            translationX = dp(20).toFloat()
                            translationY = -dp(8).toFloat()
                        }
                        setOnClickListener { dismiss() }
                    }, LinearLayout.LayoutParams(dp(48), dp(48)))
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(if (headerAsset == null) 12 else 6)
            }
        )

        content.addView(textView(message, 15f, 400))

        val buttons = LinearLayout(context)
        // Stacks the buttons vertically when their labels don't fit side by side.
        fun adjustButtons(secondary: Button?, primary: Button) {
            // With a single button the primary already fills the row, so there is nothing to
            // stack.
            if (secondary == null) return
            // This is half the row width after the two 6 dp margins; e.g. a 300 px row at density
            // 1 gives (300 - 12) / 2 = 144, so a 130 px label plus 24 is 154 and the buttons
            // stack.
            val availableWidth = (buttons.width - dp(12)).toFloat() / 2f
            val textWidth = maxOf(
                primary.paint.measureText(primary.text.toString()),
                secondary.paint.measureText(secondary.text.toString())
            )
            if (textWidth + dp(24) > availableWidth) {
                buttons.orientation = LinearLayout.VERTICAL
                // The new params drop the weights and side margins, so each button spans the full
                // width; nothing ever switches the row back to horizontal.
                secondary.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(48)
                )
                primary.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(48)
                ).apply {
                    topMargin = dp(4)
                }
            }
        }
        // The destructive tag is set before styling because dialogActionButton reads it to choose
        // the red outline.
        val secondary = secondaryLabel?.let { actionLabel ->
            Button(context).apply {
                text = UiLocalizer.text(context, actionLabel)
                setTag(R.id.standard_button_destructive, secondaryDestructive)
                StandardUi.dialogActionButton(this, outlined = true)
                setOnClickListener {
                    dismiss()
                    onSecondary?.invoke()
                }
            }
        }
        val primary = Button(context).apply {
            text = UiLocalizer.text(context, primaryLabel)
            StandardUi.dialogActionButton(this, outlined = false)
            setOnClickListener {
                dismiss()
                onPrimary()
            }
        }
        secondary?.let {
            buttons.addView(it, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                marginEnd = dp(6)
            })
        }
        // On its own, the primary button fills the row with weight 0; when paired, both buttons
        // have width 0 and weight 1, giving equal halves.
        buttons.addView(
            primary,
            LinearLayout.LayoutParams(
                if (secondary == null) ViewGroup.LayoutParams.MATCH_PARENT else 0,
                dp(48),
                if (secondary == null) 0f else 1f
            ).apply {
                if (secondary != null) marginStart = dp(6)
            }
        )
        content.addView(
            buttons,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            }
        )

        // The ScrollView lets long messages scroll inside the dialog.
        val dialog = FitMeDialogBuilder(context, false)
            .setView(ScrollView(context).apply { addView(content) })
            .setCancelable(cancelable)
            .create()
        // This must be assigned before any click can run, because every dismiss goes through
        // dialogRef.
        dialogRef = dialog
        dialog.show()
        // Posting defers the check until after layout; run now, buttons.width would be 0,
        // availableWidth negative, and the buttons would always stack.
        buttons.post { adjustButtons(secondary, primary) }
        return dialog
    }
}
