/*
 * Holds the app's text sizes and numeric font weights in one place, together with cached
 * typefaces. typeface builds Inter at a given weight from the font resource. systemTypeface builds
 * a named family with a style. Both keep one instance per key in a concurrent map. applyTypeface
 * and applyTopLevelTitle push these values onto TextViews.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import java.util.concurrent.ConcurrentHashMap

object AppTypography {
    /**
     * Weights use the numeric 1–1000 scale that Typeface.create takes. Values between the named
     * steps, such as 587 below, are passed through unchanged.
     */
    const val REGULAR = 400
    const val SEMIBOLD = 600
    const val BOLD = 700

    /**
     * Sizes are in sp, since they are assigned through TextView.textSize.
     */
    const val LIST_NUMBER = 14f
    const val MODAL_PAGE_TITLE = 22f
    const val LABEL = 14f
    const val KEY_VALUE = 16f

    const val BODY = 15f
    const val DIALOG_ACTION = 15f
    const val COMPACT_ACTION = 15f
    const val SECTION_TITLE = 20f
    const val BREADCRUMB = 14f
    const val DETAIL_PAGE_TITLE = 19f
    const val TOP_LEVEL_TITLE = 28f
    const val TOP_LEVEL_TITLE_WEIGHT = BOLD

    const val CALORIE_SIDE_VALUE = 13f
    const val CALORIE_BALANCE_VALUE = 17f
    const val CALORIE_VALUE_WEIGHT = 800
    const val CALORIE_LABEL = 10f
    const val CALORIE_LABEL_WEIGHT = REGULAR

    const val PRIMARY_VALUE = 17f
    const val PRIMARY_ACTION = 16.5f
    const val HERO_TITLE = 21f
    const val HERO_DETAIL_TITLE = 17f
    const val HERO_METRIC = 14f
    const val HERO_STATUS = 14f
    const val NAV_LABEL = 10f
    const val NAV_WEIGHT = REGULAR
    const val NAV_SELECTED_WEIGHT = BOLD

    const val METRIC_VALUE = 23f
    const val METRIC_VALUE_COMPACT = 21f
    const val METRIC_VALUE_WIDE = 20.8f
    const val METRIC_VALUE_COUNT = 29f
    const val METRIC_DELTA = 13f
    const val METRIC_LABEL = 11f
    const val METRIC_RHR_WEIGHT = 587
    const val METRIC_DISTANCE_WEIGHT = 655
    const val METRIC_STEPS_WEIGHT = 525
    const val METRIC_WEIGHT_WEIGHT = 675
    const val METRIC_SLEEP_WEIGHT = 500
    const val METRIC_COUNT_WEIGHT = 620
    const val METRIC_DELTA_WEIGHT = REGULAR
    const val METRIC_LABEL_WEIGHT = REGULAR

    const val DATE_GRID_LEGEND = 10f
    const val DATE_GRID_WEEK_HEADER = 11f
    const val DATE_GRID_DAY_OF_WEEK = 10f
    const val DATE_GRID_DAY_NUMBER = 14f
    const val DATE_GRID_DAY_NUMBER_WEIGHT = 800
    const val DATE_GRID_STATUS = 10f
    const val DATE_GRID_WEATHER = 10f

    const val PERIOD_TITLE = 16f
    const val GOAL_PRIMARY = 14f
    const val GOAL_SECONDARY = 13f
    const val ADVICE_TITLE = 13f
    const val ADVICE_TEXT = 14f
    const val ADVICE_TITLE_WEIGHT = SEMIBOLD
    const val ADVICE_TEXT_WEIGHT = REGULAR

    const val PROGRAM_LINK = 11f
    const val PROGRAM_SECTION_TITLE = 13.5f
    const val PROGRAM_SECTION_TITLE_WEIGHT = 580
    const val PROGRAM_FEATURED_TITLE = 20f
    const val PROGRAM_CARD_TITLE = 15f
    const val PROGRAM_SUBTITLE = 13f

    const val RAIL_SCORE = 14f
    const val RAIL_SCORE_WEIGHT = 800
    const val RAIL_CAPTION = 9f
    const val INFO_TITLE = 18f
    const val LIST_TITLE = 16f
    const val LIST_DETAIL = 14f

    const val INLINE_ACTION = 11f
    const val DATE_LABEL = 12f
    const val SELECTED_DATE_TITLE = 21f
    const val CAPTION = 12f
    const val ACTION_LABEL = 10f
    const val META_TEXT = 10f

    /**
     * The Inter cache is keyed by weight. The system cache is keyed by "family:style", e.g.
     * "sans-serif:1" for bold.
     */
    private val interTypefaces = ConcurrentHashMap<Int, Typeface>()
    private val systemTypefaces = ConcurrentHashMap<String, Typeface>()

    fun typeface(context: Context, weight: Int): Typeface {
        interTypefaces[weight]?.let { return it }
        val created = Typeface.create(
            context.applicationContext.resources.getFont(R.font.inter),
            weight,
            false,
        )
        // If two threads build the same weight at once, putIfAbsent keeps the first stored
        // instance, and both callers return that instance.
        return interTypefaces.putIfAbsent(weight, created) ?: created
    }

    fun systemTypeface(family: String, style: Int): Typeface {
        val key = "$family:$style"
        systemTypefaces[key]?.let { return it }
        val created = Typeface.create(family, style)
        return systemTypefaces.putIfAbsent(key, created) ?: created
    }

    fun applyTypeface(view: TextView, weight: Int) {
        val resolved = typeface(view.context, weight)
        view.typeface = resolved
        // The paint gets the same typeface and synthetic bolding is switched off, so the stroke
        // weight comes only from the font's weight.
        view.paint.typeface = resolved
        view.paint.isFakeBoldText = false
    }

    fun applyTopLevelTitle(view: TextView) {
        view.textSize = TOP_LEVEL_TITLE
        applyTypeface(view, TOP_LEVEL_TITLE_WEIGHT)
        view.includeFontPadding = false
        // Turns off auto-sizing so the fixed 28 sp title size is not shrunk or grown to fit the
        // view.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            view,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE,
        )
    }
}
