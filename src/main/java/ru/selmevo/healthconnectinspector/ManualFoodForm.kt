/*
 * Builds, entirely in code, a vertical form for entering a food name and an eaten weight for one
 * day. The constructor first creates the interactive views and stores them in public fields, then
 * nests them with static labels and decorative icons into rows. Only the close button gets a
 * handler here, which calls onClose; cancel, submit, both inputs and the status text have no
 * listeners and are exposed for outside code. The helpers copy and image build the repeated text
 * and icon views, and dp turns density-independent sizes into pixels.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate

/**
 * Sheet form for adding a food entry by name and eaten weight.
 */
internal class ManualFoodForm(
    context: Context,
    day: LocalDate,
    onClose: () -> Unit,
) : LinearLayout(context) {
    /**
     * These are assigned once in init, before any addView call, because the layout rows below
     * insert these same instances.
     */
    val close: ImageButton
    val name: EditText
    val grams: EditText
    val status: TextView
    val cancel: Button
    val submit: Button

    init {
        close = ImageButton(context).apply {
            setImageResource(R.drawable.manual_food_close_approved)
            background = null
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(31.dp, 3.dp, 0, 27.dp)
            contentDescription = UiLocalizer.ui("Закрыть")
            setOnClickListener { onClose() }
        }
        name = EditText(context).apply {
            hint = UiLocalizer.ui("Овсяная каша\nна молоке")
            // MULTI_LINE lets the two-line hint and any typed line breaks show, and CAP_SENTENCES
            // capitalises the first letter.
            inputType =
                InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Input is capped at 160 characters as it is typed, and longer pasted text is cut.
            filters = arrayOf(InputFilter.LengthFilter(160))
            textSize = 15f
            AppTypography.applyTypeface(this, 400)
            setTextColor(context.getColor(R.color.brand_ink))
            setHintTextColor(context.getColor(R.color.brand_input_hint))
            background = null
            // The 42dp end padding keeps text clear of the edit icon overlaid at the end: 21dp
            // wide plus a 12dp margin is 33dp.
            setPadding(12.dp, 9.dp, 42.dp, 9.dp)
            minLines = 2
            gravity = Gravity.START or Gravity.TOP
            contentDescription = UiLocalizer.ui("Название еды или напитка")
        }
        grams = EditText(context).apply {
            hint = "250"
            // The keyboard allows digits and a decimal separator but no sign. The hint only shows
            // while the field is empty, so an untouched field holds empty text, not 250.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            textSize = 23f
            AppTypography.applyTypeface(this, 700)
            setTextColor(context.getColor(R.color.brand_ink))
            setHintTextColor(context.getColor(R.color.brand_input_hint))
            background = null
            setPadding(12.dp, 0, 8.dp, 0)
            isSingleLine = true
            contentDescription = UiLocalizer.ui("Съеденный вес, граммы")
        }
        // Unlike the other labels, this one is kept in a field so its text can be changed after
        // construction.
        status = copy(
            UiLocalizer.ui("AI оценит калорийность и БЖУ\nпо названию и весу."),
            14f,
            700,
        )
        cancel = Button(context).apply {
            text = UiLocalizer.ui("Отмена")
            StandardUi.dialogActionButton(this, true)
        }
        submit = Button(context).apply {
            text = UiLocalizer.ui("Оценить и добавить")
            StandardUi.dialogActionButton(this, false)
        }

        orientation = VERTICAL
        setPadding(19.dp, 12.dp, 19.dp, 10.dp)
        // This is needed for requestFocus at the end of init. Without it, in touch mode the
        // request would pass to the first focusable child, the name field.
        isFocusableInTouchMode = true

        addView(
            LinearLayout(context).apply {
                gravity = Gravity.TOP
                addView(
                    image(R.drawable.manual_food_plate_approved),
                    LayoutParams(56.dp, 56.dp).apply { marginEnd = 11.dp },
                )
                // Width 0 with weight 1 gives the title all the space left between the 56dp plate
                // plus its 11dp margin and the 48dp close button.
                addView(copy(UiLocalizer.ui("Добавить еду\nвручную"), 22f, 700), LayoutParams(0, WRAP_CONTENT, 1f))
                addView(close, LayoutParams(48.dp, 48.dp))
            },
        )
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    image(R.drawable.manual_food_calendar_approved),
                    LayoutParams(19.dp, 19.dp).apply { marginEnd = 9.dp },
                )
                addView(
                    copy(UiLocalizer.ui("В дневник за ") + UiDateFormat.date(day.toString()), 14f).apply {
                        setTextColor(-12_232_020)
                    },
                )
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // 67dp is the 56dp plate width plus its 11dp end margin, so this row lines up
                // under the title text.
                marginStart = 67.dp
                topMargin = 8.dp
                bottomMargin = 14.dp
            },
        )
        addView(copy(UiLocalizer.ui("Название еды или напитка"), 14f, 700))
        addView(
            FrameLayout(context).apply {
                background = StandardUi.shape(context, Color.WHITE, 8, true)
                addView(name, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                // The FrameLayout stacks the icon over the name field, pinned to the end and
                // centred vertically.
                addView(
                    image(R.drawable.manual_food_edit_approved),
                    FrameLayout.LayoutParams(21.dp, 23.dp, Gravity.END or Gravity.CENTER_VERTICAL)
                        .apply { marginEnd = 12.dp },
                )
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 7.dp },
        )
        addView(
            copy(UiLocalizer.ui("Укажите состав и добавки, если они есть."), 14f).apply {
                setTextColor(-12_232_020)
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 5.dp },
        )
        addView(copy(UiLocalizer.ui("Съеденный вес"), 14f, 700), LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = 14.dp
        })
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = StandardUi.shape(context, Color.WHITE, 8, true)
                // The weight field takes the remaining width, followed by a 1dp divider and a
                // fixed 38dp unit label.
                addView(grams, LayoutParams(0, 48.dp, 1f))
                addView(View(context).apply { setBackgroundColor(context.getColor(R.color.brand_border)) }, LayoutParams(1.dp, 25.dp))
                addView(
                    copy(UiLocalizer.ui("г"), 17f).apply { gravity = Gravity.CENTER },
                    LayoutParams(38.dp, 48.dp),
                )
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 7.dp },
        )
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.TOP
                setPadding(10.dp, 10.dp, 10.dp, 10.dp)
                background = StandardUi.shape(context, 0xFFE3F2FD.toInt(), 8, true)
                addView(
                    image(R.drawable.manual_food_ai_approved),
                    LayoutParams(27.dp, 29.dp).apply { marginEnd = 10.dp },
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = VERTICAL
                        addView(status)
                        addView(
                            copy(UiLocalizer.ui("Результат можно будет исправить."), 14f).apply {
                                setTextColor(-12_232_020)
                            },
                            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 7.dp },
                        )
                    },
                    LayoutParams(0, WRAP_CONTENT, 1f),
                )
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 12.dp },
        )
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(cancel, LayoutParams(0, 48.dp, 1f).apply { marginEnd = 6.dp })
                // After the 6dp gap, the weights 1 and 1.23 give submit about 55% of the row (1.23
                // / 2.23).
                addView(submit, LayoutParams(0, 48.dp, 1.23f))
            },
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 10.dp },
        )

        // Initial focus lands on the container rather than on either EditText.
        requestFocus()
    }

    /**
     * This rounds to the nearest pixel. For example, 19 at density 2.625 is 49.875 + 0.5 = 50.375,
     * which truncates to 50. It is a getter without a backing field, so init can use it even
     * though it is declared below.
     */
    private val Int.dp: Int get() = (this * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Every label built here uses brand_ink, and weight defaults to 400. includeFontPadding is off
     * so the line heights follow the text size closely.
     */
    private fun copy(value: String, size: Float, weight: Int = 400): TextView = TextView(context).apply {
        text = value
        textSize = size
        includeFontPadding = false
        AppTypography.applyTypeface(this, weight)
        setTextColor(context.getColor(R.color.brand_ink))
    }

    private fun image(asset: Int): ImageView = ImageView(context).apply {
        setImageResource(asset)
        scaleType = ImageView.ScaleType.FIT_CENTER
        // Screen readers skip these icons, so only views with their own contentDescription, such
        // as the close button, are announced.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
