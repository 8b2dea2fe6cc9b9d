/*
 * Shows or hides a nutrition-target panel below a food balance view each time that view is tapped.
 * A single `bind` call keeps three local variables that both listeners share: whether the panel is
 * open, the latest target, and the JSON text last drawn. `render` rebuilds the panel only while it
 * is open and only when that JSON text has changed.
 */
package ru.selmevo.healthconnectinspector

import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import org.json.JSONObject

object HomeNutritionDisclosure {

    internal fun bind(balance: FoodBalanceView, container: LinearLayout) {
        var expanded = false
        var current: JSONObject? = null
        var renderedJson: String? = null

        fun render() {
            if (!expanded) return
            // A null target is drawn as an empty JSONObject, so the panel still shows something
            // before any target arrives.
            val target = current ?: JSONObject()
            val targetJson = target.toString()
            // Collapsing leaves the child view in place, so reopening with an unchanged target
            // skips the rebuild; the childCount check forces a rebuild if the container was
            // emptied elsewhere.
            if (renderedJson == targetJson && container.childCount != 0) return

            container.removeAllViews()
            container.addView(
                NutritionTargetView(container.context, target),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
            renderedJson = targetJson
        }

        // Updates that arrive while the panel is collapsed only store the target; it is drawn on
        // the next expand.
        balance.onNutritionTargetChanged = {
            current = it
            render()
        }
        ViewCompat.setStateDescription(balance, UiLocalizer.text(balance.context, "Развернуть"))
        balance.setOnClickListener {
            val parent = container.parent as ViewGroup
            TransitionManager.beginDelayedTransition(parent, AutoTransition().apply { duration = 220 })
            expanded = !expanded
            // Rendering happens before the container becomes visible, so the animated expansion
            // already includes the content.
            render()
            container.visibility = if (expanded) View.VISIBLE else View.GONE
            ViewCompat.setStateDescription(
                balance,
                UiLocalizer.text(
                    balance.context,
                    if (expanded) "Свернуть" else "Развернуть",
                ),
            )
        }
    }
}
