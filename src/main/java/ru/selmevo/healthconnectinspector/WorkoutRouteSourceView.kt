/*
 * Shows a small, secondary-colored caption that names where a workout route came from. show passes
 * five string fields of the route JSON to WorkoutRouteOrigin.resolve and turns the resulting kind
 * into a localized label.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.widget.TextView

import org.json.JSONObject

class WorkoutRouteSourceView(context: Context) : TextView(context) {
    init {
        textSize = 12f
        AppTypography.applyTypeface(this, 400)
        setTextColor(context.getColor(R.color.brand_text_secondary))
        includeFontPadding = false
    }

    fun show(route: JSONObject?) {
        // A null route or a missing field becomes an empty string here, so resolve always gets
        // five non-null arguments.
        val origin = WorkoutRouteOrigin.resolve(
            route?.optString("source").orEmpty(),
            route?.optString("sourceKey").orEmpty(),
            route?.optString("sourceLabel").orEmpty(),
            route?.optString("provider").orEmpty(),
            route?.optString("packageName").orEmpty(),
        )
        // The when is an expression with no else branch, so it must cover every Kind, and adding a
        // Kind needs a new label here.
        val label = when (origin.kind) {
            WorkoutRouteOrigin.Kind.PHONE -> UiLocalizer.text(context, "Маршрут: GPS телефона")
            WorkoutRouteOrigin.Kind.NAMED -> UiLocalizer.format(context, "Маршрут: {0}", origin.name)
            WorkoutRouteOrigin.Kind.HEALTH_CONNECT -> UiLocalizer.text(context, "Маршрут: Health Connect")
            WorkoutRouteOrigin.Kind.UNKNOWN -> UiLocalizer.text(context, "Источник маршрута не указан")
        }
        text = label
    }
}
