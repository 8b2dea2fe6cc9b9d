/*
 * Image button for a header that shows the meal-add icon at a fixed padded size and opens
 * FoodDiaryActivity when tapped.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.ImageView

/** Header action that opens the food diary. */
class HeaderFoodActionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ImageButton(context, attrs, defStyleAttr) {
    init {
        setImageResource(R.drawable.ic_meal_add)
        // Clearing the tint keeps the drawable's own colors.
        imageTintList = null
        scaleType = ImageView.ScaleType.FIT_CENTER
        background = null
        setPadding(dp(10), dp(10), dp(10), dp(10))
        minimumWidth = dp(48); minimumHeight = dp(48)
        contentDescription = ProgressStrings.text(context, "addFood")
        setOnClickListener { FoodDiaryActivity.open(context) }
    }
    /**
     * Converts dp to pixels by screen density, truncating the fraction.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
