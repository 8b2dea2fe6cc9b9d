/*
 * Renders achieved training goals from a JSON array into a host layout, each as a goal card with a
 * tappable elapsed-time line beneath. description turns target_m and limit_s into a localized
 * distance and time limit used as the card text.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat

object WorkoutGoalStatusView {
    /**
     * Uses h:mm:ss from one hour up, else m:ss; 3725 gives 1:02:05 and 125 gives 2:05.
     */
    private fun time(seconds: Int) = if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
    else String.format("%d:%02d", seconds / 60, seconds % 60)

    fun description(context: Context, item: JSONObject): String {
        val lang = AppLanguage.currentCode(context)
        val distance = NumberFormat.getNumberInstance(AppLanguage.locale(lang)).apply {
            // At most three fraction digits, so target_m 5250 becomes 5.25 before the unit.
            maximumFractionDigits = 3
        }.format(item.optInt("target_m") / 1000.0) + " " + UiLocalizer.text(context,"км")
        return "$distance / ${time(item.optInt("limit_s"))}"
    }

    fun add(context: Context, host: LinearLayout, items: JSONArray?) {
        // A null array gives an empty range, so items!! is never reached; walking backwards while
        // inserting at index 0 keeps array order, ahead of existing children.
        for (index in (items?.length() ?: 0) - 1 downTo 0) {
            val item = items!!.getJSONObject(index)
            val wrapper = LinearLayout(context).apply{orientation=LinearLayout.VERTICAL}
            val elapsed = TextView(context).apply {
                // method 2 labels the time as the fast segment, any other value as the whole
                // workout.
                val phase = UiLocalizer.text(context,if (item.optInt("method") == 2) "Быстрый участок" else "Вся тренировка")
                text = "$phase: ${time(item.optDouble("elapsed_s").toInt())}"
                textSize = 12f
                AppTypography.applyTypeface(this,400)
                setTextColor(context.getColor(R.color.brand_text_secondary))
            }
            val goal = TrainingGoalCardView(context)
            goal.setGoal(UiLocalizer.text(context,"Цель достигнута"),description(context,item))
            goal.setOnClickListener{elapsed.visibility=if(elapsed.visibility==View.GONE)View.VISIBLE else View.GONE}
            wrapper.addView(goal)
            wrapper.addView(elapsed)
            val layout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            layout.bottomMargin = (10 * context.resources.displayMetrics.density).toInt()
            host.addView(wrapper, 0, layout)
        }
    }
}
