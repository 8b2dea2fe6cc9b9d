/*
 * Builds a portion-correction form in code: a header with a close button, a photo and editable
 * name, weight and per-100g calorie fields each with a slider, a total box, a delete row and
 * cancel/save buttons. Inputs are exposed as public properties, and only the close button gets a
 * listener here; nothing in this class links fields to sliders or handles save and delete, and the
 * total is pushed in through setSummary. The scrolling body uses custom touch dispatch that sends
 * each gesture to the nearest enabled input, and onMeasure caps the form at 570dp tall. Order in
 * init matters: the five inputs must exist before body, whose touch code reads them, and body must
 * exist before numericRow, endpoints and info append rows to it.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.min

/**
 * A null bitmap leaves the photo slot showing only its rounded background; estimate appears as
 * small text under the name, and onClose runs when the close button is tapped.
 */
internal class FoodPortionForm(
    context: Context,
    bitmap: Bitmap?,
    estimate: String,
    onClose: () -> Unit,
) : LinearLayout(context) {
    val close: ImageButton
    val name: EditText
    val weight: EditText
    val calories: EditText
    /**
     * Both sliders keep SeekBar's default range and have no listeners attached in this class.
     */
    val slider: SeekBar
    val calorieSlider: SeekBar
    /**
     * Held as a property, unlike the fixed "1000" label under the calorie slider, so its text can
     * be replaced after construction.
     */
    val weightMaximum: TextView
    val preview: TextView
    val delete: LinearLayout
    val cancel: Button
    val save: Button
    private val body: LinearLayout

    init {
        close = ImageButton(context).apply {
            setImageResource(R.drawable.portion_close_approved)
            background = null
            // The 30dp start padding shrinks the icon inside its 48dp touch square, and FIT_CENTER
            // keeps its aspect ratio.
            setPadding(dp(30), dp(15), 0, dp(15))
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = UiLocalizer.ui("Закрыть")
            setOnClickListener { onClose() }
        }
        name = EditText(context).apply {
            background = null
            textSize = 15f
            AppTypography.applyTypeface(this, 400)
            setTextColor(context.getColor(R.color.brand_ink))
            // The 30dp end padding keeps text from running under the edit icon overlaid at the end
            // of the same frame (18dp wide plus an 8dp margin).
            setPadding(dp(10), dp(6), dp(30), dp(6))
            includeFontPadding = false
            minLines = 1
            maxLines = 3
        }
        weight = numeric()
        calories = numeric()
        slider = seek().apply { contentDescription = UiLocalizer.ui("Съеденный вес в граммах") }
        calorieSlider = seek().apply { contentDescription = UiLocalizer.ui("Калорийность на 100 граммов") }
        weightMaximum = copy(UiLocalizer.ui("500 г"), 12f).apply { setTextColor(-0xbaa554) }
        preview = copy("", 29f, true).apply { setTextColor(-0xff7f01) }
        delete = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            contentDescription = UiLocalizer.ui("Удалить позицию")
            addView(icon(R.drawable.portion_delete_approved), LinearLayout.LayoutParams(dp(16), dp(19)).apply { marginEnd = dp(8) })
            addView(copy(UiLocalizer.ui("Удалить позицию"), 15f).apply { setTextColor(-0x10000) })
        }
        cancel = Button(context).apply { text = UiLocalizer.ui("Отмена"); StandardUi.dialogActionButton(this, true) }
        save = Button(context).apply { text = UiLocalizer.ui("Сохранить"); StandardUi.dialogActionButton(this, false) }
        // Routes touches to the nearest enabled field or slider, widening small hit areas to 48dp.
        body = object : LinearLayout(context) {
            // The view chosen on ACTION_DOWN; later MOVE and UP events keep going to it even after
            // the finger leaves its bounds.
            private var touching: View? = null
            // Converts a descendant's drawing rect into body coordinates, so it only works for
            // views nested under body, which all five inputs are.
            private fun hit(view: View): Rect =
                Rect().also {
                    view.getDrawingRect(it)
                    offsetDescendantRectToMyCoords(view, it)
                }
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // List order breaks ties when targets overlap, and disabled inputs are never
                    // picked.
                    val candidates = listOf(name, weight, calories, slider, calorieSlider).filter { it.isEnabled }
                    // An exact hit always wins; widened zones are tried only when no input
                    // contains the point. A DOWN that matches nothing sets touching to null,
                    // dropping any earlier target.
                    touching = candidates.firstOrNull { hit(it).contains(event.x.toInt(), event.y.toInt()) }
                        ?: candidates.firstOrNull { view ->
                            val rect = hit(view)
                            // A 24dp slider is extended downward only, to 48dp from its top. A
                            // 36dp field grows by (48 − 36) / 2 = 6dp above and below, reaching
                            // 48dp.
                            if (view is SeekBar) rect.bottom = rect.top + dp(48)
                            else if (rect.height() < dp(48)) rect.inset(0, -((dp(48) - rect.height()) / 2))
                            rect.contains(event.x.toInt(), event.y.toInt())
                        }
                }
                touching?.let { view ->
                    val rect = hit(view)
                    // Forwards a copy moved into the target's local space; the unwidened rect is
                    // used here, so only the coordinates shift.
                    return MotionEvent.obtain(event).run {
                        offsetLocation(-rect.left.toFloat(), -rect.top.toFloat())
                        // y is clamped to 0..height−1 so a touch in a widened zone still lands
                        // inside the view; x is not clamped. A zero-height view clamps y to 0.
                        setLocation(x, y.coerceIn(0f, (view.height - 1).coerceAtLeast(0).toFloat()))
                        // Returns the target's result without calling super, so other children
                        // never see this gesture; clearing on UP or CANCEL makes the next gesture
                        // pick again.
                        view.dispatchTouchEvent(this).also {
                            recycle()
                            if (event.actionMasked == MotionEvent.ACTION_UP ||
                                event.actionMasked == MotionEvent.ACTION_CANCEL
                            ) touching = null
                        }
                    }
                }
                // Touches on anything else, such as the delete row or photo, take the normal
                // dispatch path.
                return super.dispatchTouchEvent(event)
            }
        }.apply {
            orientation = VERTICAL
            // Disabling clipping lets children draw past their bounds, such as the 26dp thumb
            // inside a 24dp-tall slider.
            clipChildren = false
            clipToPadding = false
        }

        // The outer column stacks header, scrolling body and button row; the body gets weight 1
        // with zero height, so it absorbs the remaining space and the buttons stay below it.
        orientation = VERTICAL
        setPadding(dp(16), dp(4), dp(16), dp(8))
        addView(FrameLayout(context).apply {
            addView(copy(UiLocalizer.ui("Коррекция порции"), 22f, true).apply {
                gravity = Gravity.CENTER
                setPadding(dp(30), 0, dp(30), 0)
            }, FrameLayout.LayoutParams(-1, -1))
            addView(close, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END or Gravity.CENTER_VERTICAL))
        }, LayoutParams(-1, dp(48)))
        body.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                bitmap?.let { setImageBitmap(it) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = StandardUi.shape(context, -0x110901, 8)
                // With the rounded shape as background, outline clipping crops the bitmap to those
                // corners.
                clipToOutline = true
                contentDescription = UiLocalizer.ui("Фото позиции")
            }, LayoutParams(dp(82), dp(81)).apply { marginEnd = dp(14) })
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                addView(FrameLayout(context).apply {
                    background = StandardUi.shape(context, Color.WHITE, 7, true)
                    addView(name, FrameLayout.LayoutParams(-1, -2))
                    addView(icon(R.drawable.portion_edit_approved), FrameLayout.LayoutParams(dp(18), dp(20), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = dp(8) })
                })
                addView(copy(estimate, 14f).apply {
                    setTextColor(-0xbaa554)
                }, LayoutParams(-1, -2).apply { topMargin = dp(7) })
            }, LayoutParams(0, -2, 1f))
        })
        // Rows are appended to body in call order, which is their order on screen.
        numericRow("Съеденный вес", weight, "г")
        body.addView(slider, LayoutParams(-1, dp(24)).apply { topMargin = dp(2) })
        endpoints(weightMaximum)
        body.addView(copy(UiLocalizer.ui("Доля и количество уже учтены."), 12f).apply { setTextColor(-0xbaa554) }, LayoutParams(-1, -2).apply { topMargin = dp(4); bottomMargin = dp(5) })
        numericRow("Калорийность на 100 г", calories, "ккал")
        body.addView(calorieSlider, LayoutParams(-1, dp(24)).apply { topMargin = dp(2) })
        endpoints(copy("1000", 12f).apply { setTextColor(-0xbaa554) })
        body.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = StandardUi.shape(context, -0x1c0d03, 8, true)
            addView(copy(UiLocalizer.ui("Итого за порцию"), 15f))
            addView(preview)
        }, LayoutParams(-1, -2).apply { topMargin = dp(4) })
        info("Изменение названия запускает уточнение AI.")
        info("При изменении калорийности известные БЖУ пересчитываются пропорционально.")
        body.addView(delete, LayoutParams(-1, dp(48)).apply { topMargin = dp(2) })
        addView(ScrollView(context).apply {
            isFillViewport = false
            addView(body)
        }, LayoutParams(-1, 0, 1f))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(cancel, LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(10) })
            addView(save, LayoutParams(0, dp(48), 1f))
        }, LayoutParams(-1, -2).apply { topMargin = dp(2) })
    }

    /**
     * Rounds half up: 30dp at density 2.625 gives 78.75 + 0.5 = 79.25, truncated to 79px.
     */
    internal fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * An UNSPECIFIED height, as from a scrolling parent, is treated as 570dp; any other spec keeps
     * its size. Either way the column is measured AT_MOST the smaller of 570dp and that size, so a
     * parent offering 800dp yields at most 570dp, while 400dp yields at most 400dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val spec = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            MeasureSpec.makeMeasureSpec(dp(570), MeasureSpec.EXACTLY)
        } else {
            heightMeasureSpec
        }
        val size = MeasureSpec.getSize(spec)
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(min(dp(570), size), MeasureSpec.AT_MOST),
        )
    }

    /**
     * Localizes through UiLocalizer.uiText and maps bold to weight 700, else 400.
     */
    private fun copy(text: String, size: Float = 14f, bold: Boolean = false): TextView =
        TextView(context).apply {
            this.text = UiLocalizer.uiText(context, text)
            textSize = size
            includeFontPadding = false
            AppTypography.applyTypeface(this, if (bold) 700 else 400)
            setTextColor(context.getColor(R.color.brand_ink))
        }

    private fun icon(asset: Int): ImageView =
        ImageView(context).apply {
            setImageResource(asset)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Hidden from accessibility because neighbouring views carry the descriptions.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    private fun numeric(): EditText =
        EditText(context).apply {
            background = StandardUi.shape(context, Color.WHITE, 7, true)
            // Accepts digits and a decimal point; without the signed flag, the number keyboard
            // offers no minus sign.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            textSize = 17f
            AppTypography.applyTypeface(this, 600)
            setTextColor(context.getColor(R.color.brand_ink))
            setPadding(dp(8), 0, dp(4), 0)
            includeFontPadding = false
            setSingleLine(true)
        }

    private fun seek(): SeekBar =
        SeekBar(context).apply {
            // Tagging the layers with the background and progress ids lets SeekBar find the
            // ClipDrawable and set its level from progress, revealing the filled colour from the
            // left.
            progressDrawable = LayerDrawable(
                arrayOf(
                    GradientDrawable().apply { setColor(0xFFD4E4F8.toInt()); cornerRadius = dp(4).toFloat() },
                    ClipDrawable(GradientDrawable().apply { setColor(0xFF008BFF.toInt()); cornerRadius = dp(4).toFloat() }, Gravity.LEFT, ClipDrawable.HORIZONTAL),
                ),
            ).apply {
                setId(0, android.R.id.background)
                setId(1, android.R.id.progress)
            }
            minimumHeight = dp(24)
            // setMaxHeight and setMinHeight exist only from API 29; there the track is held at 8dp
            // inside the 24dp view, and older devices keep the default track height.
            if (Build.VERSION.SDK_INT >= 29) {
                maxHeight = dp(8)
                minHeight = dp(8)
            }
            val handle = context.getDrawable(R.drawable.portion_thumb_approved)
            // Wraps the thumb resource and clips it to an oval of its bounds; if the resource
            // loads as null, the slider gets no thumb.
            thumb = handle?.let {
                object : Drawable() {
                    override fun draw(canvas: Canvas) {
                        // Saving and restoring the canvas keeps the oval clip from affecting
                        // whatever SeekBar draws after the thumb.
                        val state = canvas.save()
                        Path().run {
                            addOval(
                                bounds.left.toFloat(),
                                bounds.top.toFloat(),
                                bounds.right.toFloat(),
                                bounds.bottom.toFloat(),
                                Path.Direction.CW,
                            )
                            canvas.clipPath(this)
                        }
                        it.bounds = bounds
                        it.draw(canvas)
                        canvas.restoreToCount(state)
                    }

                    /**
                     * These intrinsic sizes, 25 by 26dp, are the size SeekBar gives the thumb,
                     * whatever the wrapped resource's own size.
                     */
                    override fun getIntrinsicWidth(): Int =
                        dp(25)

                    override fun getIntrinsicHeight(): Int =
                        dp(26)

                    override fun setAlpha(alpha: Int) {
                        it.alpha = alpha
                    }

                    override fun setColorFilter(colorFilter: ColorFilter?) {
                        it.colorFilter = colorFilter
                    }

                    @Deprecated("Deprecated in Java")
                    override fun getOpacity(): Int =
                        PixelFormat.TRANSLUCENT
                }
            }
            // With zero padding, an offset of about half the 25dp thumb lets its centre reach both
            // ends of the track.
            setThumbOffset(dp(12))
            // Without split track, the track is drawn unbroken beneath the thumb.
            splitTrack = false
            setPadding(0, 0, 0, 0)
        }

    /**
     * A metric summary is shown large and bold (29sp, weight 700); otherwise it drops to 15sp at
     * regular weight.
     */
    fun setSummary(value: String, isMetric: Boolean) {
        preview.text = UiLocalizer.uiText(context, value)
        preview.textSize = if (isMetric) 29f else 15f
        AppTypography.applyTypeface(preview, if (isMetric) 700 else 400)
    }

    /**
     * The title takes the leftover width, the field is fixed at 92 by 36dp and the unit sits
     * right-aligned in 35dp; title and unit are localized by copy.
     */
    private fun numericRow(title: String, field: EditText, unit: String) {
        body.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(copy(title, 14f, true), LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
            addView(field, LayoutParams(dp(92), dp(36)))
            addView(copy(unit, 14f).apply { gravity = Gravity.END }, LayoutParams(dp(35), -2))
        }, LayoutParams(-1, -2).apply { topMargin = dp(6) })
    }

    /**
     * The "0" label takes the leftover width, pushing the given label to the row's end under the
     * slider's far edge.
     */
    private fun endpoints(right: TextView) {
        body.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(copy("0", 12f).apply { setTextColor(-0xbaa554) }, LayoutParams(0, -2, 1f))
            addView(right)
        })
    }

    /**
     * Top gravity keeps the 18dp icon beside the first line when the message wraps onto several
     * lines.
     */
    private fun info(message: String) {
        body.addView(LinearLayout(context).apply {
            gravity = Gravity.TOP
            addView(icon(R.drawable.portion_info_approved), LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(8) })
            addView(copy(message, 12f).apply { setTextColor(-0xbaa554) }, LayoutParams(0, -2, 1f))
        }, LayoutParams(-1, -2).apply { topMargin = dp(7) })
    }

}
