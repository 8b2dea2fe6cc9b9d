/*
 * Builds a vertical list of tappable cards, one per training plan, each with a checkbox and a
 * summary line, and tracks which plan ids are checked. `bind` clears and rebuilds everything,
 * seeding the checked state from `selected`. Each checkbox listener then keeps `chosen` in sync
 * and calls `onChanged`, and tapping the card toggles its checkbox through the same listener.
 * `onChanged` also fires once at the end of every `bind`, even when the list is empty.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import ru.selmevo.healthconnectinspector.sync.TrainingPlanChoice

class TrainingPlanSelectionView(context: Context) : LinearLayout(context) {
    /**
     * Insertion order is kept, so `selectedIds` lists seeded ids in plan order and later ids in
     * the order they were checked; duplicates collapse.
     */
    private val chosen = LinkedHashSet<Long>()
    private val controls = mutableListOf<CheckBox>()
    var onChanged: (() -> Unit)? = null
    /**
     * Returns a fresh list on each read, so callers never hold the live set.
     */
    val selectedIds: List<Long> get() = chosen.toList()

    init {
        orientation = VERTICAL
    }

    /**
     * Adds 0.5 before truncating, so the dp value rounds to the nearest pixel.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun bind(plans: List<TrainingPlanChoice>, selected: Set<Long> = emptySet()) {
        removeAllViews()
        // Ids from an earlier `bind` are dropped here, and ids in `selected` with no matching plan
        // are never added.
        chosen.clear()
        controls.clear()
        plans.forEach { plan ->
            val checkBox = CheckBox(context).apply {
                text = plan.title
                textSize = 16f
                includeFontPadding = false
                AppTypography.applyTypeface(this, 600)
                setTextColor(context.getColor(R.color.brand_ink))
                buttonTintList = ColorStateList.valueOf(context.getColor(R.color.brand_blue))
                minHeight = dp(48)
                gravity = Gravity.CENTER_VERTICAL
                // The checked state is seeded before the listener is attached, so seeding does not
                // fire `onChanged`, and the id is added to `chosen` by hand.
                isChecked = plan.id in selected
                if (isChecked) chosen += plan.id
                setOnCheckedChangeListener { _, value ->
                    if (value) chosen += plan.id else chosen -= plan.id
                    onChanged?.invoke()
                }
            }
            controls += checkBox
            val card = LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(8), dp(2), dp(10), dp(8))
                background = StandardUi.shape(context, context.getColor(R.color.brand_surface), 10, true)
                addView(checkBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(
                    TextView(context).apply {
                        text = description(context, plan)
                        textSize = 14f
                        includeFontPadding = false
                        AppTypography.applyTypeface(this, 400)
                        setTextColor(context.getColor(R.color.brand_text_secondary))
                    },
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        marginStart = dp(34)
                    }
                )
                isClickable = true
                isFocusable = true
                // Toggling from the card goes through the checkbox listener, so `chosen` and
                // `onChanged` update exactly as for a direct tap.
                setOnClickListener { checkBox.toggle() }
            }
            addView(
                card,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(8)
                }
            )
        }
        onChanged?.invoke()
    }

    fun enableSelection(enabled: Boolean) {
        controls.forEach { it.isEnabled = enabled }
        // Cards are disabled too, because a disabled view ignores clicks; otherwise tapping a card
        // could still toggle a disabled checkbox.
        for (index in 0 until childCount) getChildAt(index).isEnabled = enabled
    }

    companion object {
        /**
         * Joins the localized family label and the schedule with " · ", leaving out blank parts.
         * "sequential" plans show a no-schedule label. Other plans show their formatted start and
         * end dates joined by " — ", leaving out whichever is null; with neither date, only the
         * family appears.
         */
        fun description(context: Context, plan: TrainingPlanChoice): String {
            val ru = AppLanguage.currentCode(context) == "ru"
            val family = UiLocalizer.ui(
                when (plan.family) {
                    "strength" -> "Силовые"
                    "tempo" -> "Темповые"
                    else -> "Другие"
                }
            )
            val schedule = if (plan.mode == "sequential") {
                UiLocalizer.ui("Без расписания")
            } else {
                listOfNotNull(plan.startDate?.let(UiDateFormat::date), plan.endDate?.let(UiDateFormat::date))
                    .joinToString(" — ")
            }
            return listOf(family, schedule).filter(String::isNotBlank).joinToString(" · ")
        }
    }
}
