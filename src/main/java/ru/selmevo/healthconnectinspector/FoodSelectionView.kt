/*
 * Lets the user trace food portions on a photo with a finger and edit each portion's percent,
 * count and optional name in a floating panel. Touches on the inner picture view become points
 * normalised to the 0..1 range of the fitted image rectangle; these are closed into at most 8
 * regions and drawn as numbered coloured outlines. Selecting a region fills the panel through
 * showPanel, and the panel's controls write back into the selected FoodRegion and fire onChanged.
 * imageRect is shared state: onSizeChanged and onDraw compute it, and touch mapping and panel
 * placement read it. restore and json move the region list to and from a JSON array.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException

class FoodSelectionView(context: Context, val bitmap: Bitmap) : FrameLayout(context) {

    /**
     * Region order sets the numbering: the region at index i is drawn and captioned as number i +
     * 1.
     */
    val regions = mutableListOf<FoodRegion>()
    /**
     * Picked by index modulo 4, so regions 1 and 5 (indices 0 and 4) share the same colour.
     */
    private val colors = intArrayOf(Color.rgb(0, 122, 255), Color.rgb(0, 182, 188), Color.rgb(168, 85, 247), Color.rgb(234, 88, 12))
    private val imageRect = RectF()
    /**
     * Index into regions, or -1 for none; every reader checks it against regions.indices first.
     */
    private var selected = -1
    /**
     * Points of the stroke being drawn, in normalised image coordinates; replaced with a new list
     * on each touch-down and after each release.
     */
    private var points = mutableListOf<PointF>()
    private var drawing = false
    /**
     * Set while showPanel pushes a region's values into the seek bar and text field, so their
     * listeners do not write those values back or fire onChanged.
     */
    private var binding = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val panel = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(4)); elevation = dp(6).toFloat() }
    private val caption = TextView(context).apply { setTextColor(Color.rgb(11, 31, 56)); textSize = 14f; AppTypography.applyTypeface(this, 700); includeFontPadding = false }
    private val foodName = EditText(context).apply { hint = UiLocalizer.ui("Название продукта"); textSize = 15f; AppTypography.applyTypeface(this, 400); background = StandardUi.shape(context, Color.WHITE, 8, true); setPadding(dp(10), 0, dp(10), 0); setSingleLine(); setTextColor(Color.rgb(11, 31, 56)); setHintTextColor(Color.rgb(100, 116, 139)); filters = arrayOf<InputFilter>(InputFilter.LengthFilter(160)) }
    private val seek = SeekBar(context).apply { max = 100; progress = 100 }
    private val countLabel = TextView(context).apply { setTextColor(Color.rgb(11, 31, 56)); gravity = Gravity.CENTER; textSize = 16f; AppTypography.applyTypeface(this, 700); includeFontPadding = false }
    private val badge = TextView(context).apply { gravity = Gravity.CENTER; textSize = 16f; AppTypography.applyTypeface(this, 700); setTextColor(Color.WHITE) }
    /**
     * Fired after each edit to the regions: add, delete, name, percent, count, and the save
     * button.
     */
    var onChanged: (() -> Unit)? = null
    private val picture = object : View(context) {
        override fun onDraw(c: Canvas) {
            // Fits the bitmap inside the view with dp(4) on each side. Example at density 1: view
            // 1000x800 and bitmap 2000x1000 give scale min(992/2000, 792/1000) = 0.496, so the
            // image is 992x496 at (4, 152, 996, 648).
            val scale = min((width - dp(8)) / bitmap.width.toFloat(), (height - dp(8)) / bitmap.height.toFloat())
            val w = bitmap.width * scale; val h = bitmap.height * scale
            imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
            paint.color = Color.WHITE; paint.style = Paint.Style.FILL; c.drawBitmap(bitmap, null, imageRect, paint)
            // Finished regions are drawn in list order, so a later region's outline lies over an
            // earlier one.
            regions.forEachIndexed { i, r -> drawRegion(c, r.points, colors[i % colors.size], i + 1) }
            if (drawing) drawRegion(c, points, Color.WHITE, 0)
        }
        // number 0 marks the stroke still being drawn: it stays an open polyline with no badge.
        // Numbers above 0 give a closed outline plus a numbered circle at the first point.
        private fun drawRegion(c: Canvas, list: List<PointF>, color: Int, number: Int) {
            if (list.isEmpty()) return
            val path = Path()
            list.forEachIndexed { i, p -> val x = imageRect.left + p.x * imageRect.width(); val y = imageRect.top + p.y * imageRect.height(); if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }
            if (number > 0) path.close()
            paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(3).toFloat(); paint.color = color; c.drawPath(path, paint)
            if (number > 0) {
                paint.style = Paint.Style.FILL
                // The badge centre is kept dp(18) from the view edges, so the dp(15) circle stays
                // fully visible when the first point lies on the border.
                val x = (imageRect.left + list[0].x * imageRect.width()).coerceIn(dp(18).toFloat(), width - dp(18).toFloat())
                val y = (imageRect.top + list[0].y * imageRect.height()).coerceIn(dp(18).toFloat(), height - dp(18).toFloat())
                c.drawCircle(x, y, dp(15).toFloat(), paint); paint.color = Color.WHITE; paint.textSize = dp(14).toFloat(); paint.typeface = AppTypography.typeface(context, 700); paint.textAlign = Paint.Align.CENTER
                c.drawText(number.toString(), x, y + dp(5), paint)
            }
        }
        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (imageRect.isEmpty) return false
            // Clamping to 0..1 keeps a finger that leaves the image pinned to the image edge.
            // Stored points therefore never fall outside the photo.
            val point = PointF(((e.x - imageRect.left) / imageRect.width()).coerceIn(0f, 1f), ((e.y - imageRect.top) / imageRect.height()).coerceIn(0f, 1f))
            when (e.actionMasked) {
                // A press outside the image is not consumed. A press inside hides the panel while
                // drawing and starts a new stroke.
                MotionEvent.ACTION_DOWN -> { if (!imageRect.contains(e.x, e.y)) return false; panel.visibility = GONE; points = mutableListOf(point); drawing = true; return true }
                // A point is added only after the finger moves more than 0.008 of the normalised
                // size from the last point, and the stroke stops growing at 190 points. This keeps
                // the polygon small while the stroke follows the finger.
                MotionEvent.ACTION_MOVE -> if (drawing && points.size < 190) { val last = points.last(); if (hypot(point.x - last.x, point.y - last.y) > 0.008f) points.add(point); invalidate() }
                MotionEvent.ACTION_UP -> {
                    if (!drawing) return true; drawing = false
                    // Fewer than 3 points counts as a tap. It selects the topmost region under the
                    // finger by searching from the end of the list. A miss leaves the current
                    // selection as it was.
                    if (points.size < 3) { regions.indices.reversed().firstOrNull { contains(regions[it].points, point) }?.let { selected = it } }
                    else if (regions.size < 8) { if (area(points) > 0.002f) { regions += FoodRegion(points); selected = regions.lastIndex; onChanged?.invoke() } else Toast.makeText(context, "Обведите область побольше. Максимум 8 порций.", Toast.LENGTH_SHORT).show() }
                    else Toast.makeText(context, "Обведите область побольше. Максимум 8 порций.", Toast.LENGTH_SHORT).show()
                    // Whatever the outcome, the stroke is discarded and the panel reappears for
                    // the selected region, if any.
                    points = mutableListOf(); invalidate(); showPanel()
                }
                // A cancelled gesture drops the stroke without adding a region.
                MotionEvent.ACTION_CANCEL -> { drawing = false; points.clear(); invalidate(); showPanel() }
            }
            return true
        }
    }
    init {
        background = StandardUi.shape(context, Color.WHITE, 10, true); clipToOutline = true; addView(picture, LayoutParams(-1, -1))
        // Borderless icon button; control below wraps it in the rounded white background.
        fun imageAction(context: Context, icon: Int, description: String, action: () -> Unit) = ImageButton(context).apply {
            setImageResource(icon); scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(dp(12), dp(12), dp(12), dp(12)); background = null; contentDescription = description; setOnClickListener { action() }
        }
        fun control(context: Context, icon: Int, description: String, action: () -> Unit) = imageAction(context, icon, description, action).apply { background = StandardUi.shape(context, Color.WHITE, 8, true) }
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
            addView(badge, LinearLayout.LayoutParams(dp(26), dp(26)).apply { marginEnd = dp(8) })
            addView(caption, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ImageView(context).apply { setImageResource(R.drawable.food_editor_drag_approved); scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = UiLocalizer.ui("Перетащить окно за заголовок") }, LinearLayout.LayoutParams(dp(18), dp(18)))
            addView(imageAction(context, R.drawable.food_editor_check_approved, "Сохранить порцию и закрыть настройки") {
                // Hide the keyboard, report the change and close the panel.
                foodName.clearFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(this@FoodSelectionView.windowToken, 0)
                // onChanged fires here even if nothing was edited. The selection is then cleared,
                // so the outline stays but the panel closes.
                onChanged?.invoke()
                selected = -1
                panel.visibility = GONE
                picture.invalidate()
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        panel.addView(header, LinearLayout.LayoutParams(-1, dp(36)))
        panel.addView(TextView(context).apply { text = UiLocalizer.ui("Название · необязательно"); textSize = 12f; AppTypography.applyTypeface(this, 400); setTextColor(Color.rgb(78, 97, 166)); includeFontPadding = false }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(4) })
        panel.addView(foodName, LinearLayout.LayoutParams(-1, dp(48)))
        panel.addView(seek, LinearLayout.LayoutParams(-1, dp(48)))
        panel.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(control(context, R.drawable.food_editor_minus_approved, "Уменьшить количество") { changeCount(-1) }, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(countLabel, LinearLayout.LayoutParams(0, dp(48), 1f))
            addView(control(context, R.drawable.food_editor_plus_approved, "Увеличить количество") { changeCount(1) }, LinearLayout.LayoutParams(dp(48), dp(48)))
            // After a removal the last region becomes selected, or -1 when none remain. In that
            // case showPanel hides the panel. Later regions shift down one index, so their numbers
            // and colours change.
            addView(control(context, R.drawable.food_editor_delete_approved, "Удалить выделенную порцию") { if (selected in regions.indices) { regions.removeAt(selected); selected = regions.lastIndex; picture.invalidate(); showPanel(); onChanged?.invoke() } }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = dp(8) })
        })
        panel.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            // Extend the save button's touch area through the panel.
            val check = header.getChildAt(3)
            val rect = Rect(0, 0, check.width, check.height)
            // The button's bounds are mapped from header coordinates into the panel's, because the
            // delegate takes rectangles in the owning view's space.
            panel.offsetDescendantRectToMyCoords(check, rect)
            panel.touchDelegate = TouchDelegate(rect, check)
        }
        addView(panel, LayoutParams(dp(280), -2)); panel.visibility = GONE
        foodName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke is stored as the selected region's name right away; there is no
                // separate commit step.
                if (!binding && selected in regions.indices) { regions[selected].name = s.toString(); onChanged?.invoke() }
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        var dx = 0f
        var dy = 0f
        // Dragging the caption moves the panel within this view.
        caption.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the caption moves with the panel, so
                    // its local coordinates would shift under the finger. The offset keeps the
                    // grab point fixed.
                    dx = e.rawX - panel.x
                    dy = e.rawY - panel.y
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Clamped so the whole panel stays inside this view; the max with 0 stops the
                    // range from going negative when the panel is wider than the view.
                    panel.x = (e.rawX - dx).coerceIn(0f, max(0, width - panel.width).toFloat())
                    panel.y = (e.rawY - dy).coerceIn(0f, max(0, height - panel.height).toFloat())
                    true
                }
                MotionEvent.ACTION_UP -> true
                else -> false
            }
        }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags are stored. Programmatic progress changes, as in showPanel, pass
            // user = false and leave the region untouched.
            override fun onProgressChanged(s: SeekBar?, p: Int, user: Boolean) { if (!binding && user && selected in regions.indices) { regions[selected].percent = p; updateCaption(); onChanged?.invoke() } }
            override fun onStartTrackingTouch(s: SeekBar?) = Unit; override fun onStopTrackingTouch(s: SeekBar?) = Unit
        })
    }
    /**
     * Regions are cleared first, so a malformed entry throws after the earlier entries have
     * already been added. Only the first 8 entries are read. Missing percent, count or name
     * default to 100, 1 and an empty string.
     */
    @Throws(JSONException::class)
    fun restore(data: JSONArray) {
        regions.clear(); repeat(minOf(8, data.length())) { index ->
            val item = data.getJSONObject(index); val source = item.getJSONArray("points")
            regions += FoodRegion(MutableList(source.length()) { point -> val a = source.getJSONArray(point); PointF(a.getDouble(0).toFloat(), a.getDouble(1).toFloat()) }, item.optInt("percent", 100), item.optInt("count", 1), item.optString("name", ""))
        }; selected = regions.lastIndex; picture.invalidate(); post { showPanel() }
    }
    /**
     * Entries are written in list order, matching the numbering and the order restore reads them
     * back.
     */
    fun json(): JSONArray = JSONArray().also { result -> regions.forEach { region -> result.put(region.json()) } }
    /**
     * Count stays within 1..20; at 20, a further +1 leaves it at 20.
     */
    private fun changeCount(delta: Int) { if (selected in regions.indices) { regions[selected].count = (regions[selected].count + delta).coerceIn(1, 20); updateCaption(); onChanged?.invoke() } }
    private fun updateCaption() {
        if (selected !in regions.indices) return
        val region = regions[selected]
        caption.text = UiLocalizer.ui("Порция ${selected + 1} · ${region.percent}%")
        badge.text = (selected + 1).toString()
        // The badge uses the same index-modulo colour as the region's outline.
        badge.background = StandardUi.shape(context, colors[selected % colors.size], 30)
        countLabel.text = UiLocalizer.ui("× ${region.count} шт.")
    }
    private fun showPanel() {
        if (selected !in regions.indices) { panel.visibility = GONE; return }
        binding = true
        // Progress and name are set while binding is true, so the listeners ignore these changes.
        seek.progress = regions[selected].percent
        foodName.setText(regions[selected].name)
        binding = false
        updateCaption()
        // Rounded panel border in the selected region's colour.
        panel.background = GradientDrawable().apply {
            setColor(Color.rgb(248, 251, 255))
            setStroke(dp(1), this@FoodSelectionView.colors[selected % this@FoodSelectionView.colors.size])
            cornerRadius = dp(14).toFloat()
        }
        val accent = ColorStateList.valueOf(colors[selected % colors.size])
        // Clearing the tints lets the custom drawables below show their own colours.
        seek.progressTintList = null
        seek.thumbTintList = null
        seek.progressBackgroundTintList = null
        // Neutral rail; only the completed part is tinted with the region's colour.
        val accentColor = colors[selected % colors.size]
        fun track(fill: Int) = GradientDrawable().apply { setColor(fill); cornerRadius = dp(5).toFloat() }
        // Layer 1 is clipped horizontally from the left, so only the filled part of the rail shows
        // the region colour.
        val progress = LayerDrawable(arrayOf(track(Color.rgb(213, 230, 251)), ClipDrawable(track(accentColor), Gravity.LEFT, ClipDrawable.HORIZONTAL))).apply {
            setId(0, android.R.id.background); setId(1, android.R.id.progress)
            // Both layers are dp(8) tall and vertically centred, so the rail is thinner than the
            // seek bar's dp(48) height.
            repeat(2) { setLayerHeight(it, dp(8)); setLayerGravity(it, Gravity.CENTER_VERTICAL) }
        }
        seek.progressDrawable = progress
        seek.thumb = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accentColor); setStroke(dp(2), Color.WHITE); setSize(dp(24), dp(24)) }
        seek.splitTrack = false
        seek.progress = regions[selected].percent
        panel.visibility = VISIBLE
        val region = regions[selected]
        // Place the panel beside the selected region: below it when it fits, otherwise above.
        val shapeRight = imageRect.left + region.points.maxOf { it.x } * imageRect.width()
        val shapeBottom = imageRect.top + region.points.maxOf { it.y } * imageRect.height()
        val shapeTop = imageRect.top + region.points.minOf { it.y } * imageRect.height()
        // The panel is at most dp(280) wide but narrower on small views, keeping dp(8) of room.
        val measuredWidth = minOf(dp(280), width - dp(8))
        (panel.layoutParams as LayoutParams).width = measuredWidth
        // Reassigning the same params object makes the new width take effect in the layout.
        panel.layoutParams = panel.layoutParams
        // The panel's right edge lines up with the region's rightmost point, clamped to the view.
        panel.x = (shapeRight - measuredWidth).coerceIn(0f, max(0, width - measuredWidth).toFloat())
        // Before the first measure, measuredHeight is 0, so dp(232) is used as the panel height.
        val measuredHeight = panel.measuredHeight.takeIf { it > 0 } ?: dp(232)
        // Example with height 800 and a 232 px panel: shapeBottom 600 gives 600 + 232 + 8 = 840 >
        // 800, so the panel goes above at shapeTop - 232.
        val below = shapeBottom + measuredHeight + dp(8) <= height
        panel.y = (if (below) shapeBottom + dp(8) else shapeTop - measuredHeight).coerceIn(0f, max(0, height - measuredHeight).toFloat())
    }
    /**
     * Converts dp to whole pixels; at density 2.75, dp(8) = 22.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()
    /**
     * Shoelace formula on normalised points, so the result is a fraction of the image area. A
     * 0.05-sided square gives 0.0025 and passes the 0.002 limit; a 0.04-sided one gives 0.0016 and
     * is rejected.
     */
    private fun area(p: List<PointF>) = abs((p.indices.sumOf { i -> val a = p[i]; val b = p[(i + 1) % p.size]; (a.x * b.y - b.x * a.y).toDouble() } / 2).toFloat())
    /**
     * Even-odd ray test: each edge crossing a horizontal ray to the right of q flips inside, so an
     * odd count means q lies inside. Self-crossing strokes follow the same even-odd rule.
     */
    private fun contains(p: List<PointF>, q: PointF): Boolean {
        var inside = false; var j = p.lastIndex
        for (i in p.indices) { if ((p[i].y > q.y) != (p[j].y > q.y) && q.x < (p[j].x - p[i].x) * (q.y - p[i].y) / (p[j].y - p[i].y) + p[i].x) inside = !inside; j = i }
        return inside
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Uses the same fit as onDraw, so imageRect is valid before the first draw and showPanel
        // can place the panel correctly.
        super.onSizeChanged(w, h, oldw, oldh); val s = min((w - dp(8)) / bitmap.width.toFloat(), (h - dp(8)) / bitmap.height.toFloat())
        val dw = bitmap.width * s; val dh = bitmap.height * s; imageRect.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2)
        // Posted so the redraw and panel placement run after this layout pass has finished.
        post { picture.invalidate(); showPanel() }
    }

}
