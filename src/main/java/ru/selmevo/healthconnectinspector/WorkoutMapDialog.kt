/*
 * Shows a workout route from a JSON object in a dialog and can open it as a walking route in
 * Google Maps. show stacks a WorkoutRouteView 360 dp tall above a 48 dp button. The button calls
 * open. open reads the route's points array and keeps the points with finite lat and lon. It then
 * builds a Maps directions link with origin, destination and up to eight waypoints. When no app
 * handles the link, a toast says so.
 */
package ru.selmevo.healthconnectinspector

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import java.util.Locale

import org.json.JSONObject

/**
 * The route drawn large, with a button that hands it to Google Maps as start, finish and a few
 * points between them.
 */
class WorkoutMapDialog(private val context: Context, private val route: JSONObject) {
    fun show() {
        val density = context.resources.displayMetrics.density
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Width -1 is MATCH_PARENT, and the height is converted to pixels with the screen
            // density, e.g. 360 × 2.75 = 990 px.
            addView(WorkoutRouteView(context, route), LinearLayout.LayoutParams(-1, (360 * density).toInt()))
            addView(Button(context).apply {
                text = UiLocalizer.ui("Открыть маршрут на Google Maps")
                isAllCaps = false
                StandardUi.dialogActionButton(this, false)
                setOnClickListener { open() }
            }, LinearLayout.LayoutParams(-1, (48 * density).toInt()).apply { topMargin = (12 * density).toInt() })
        }
        FitMeDialogBuilder(context).setView(root).show()
    }

    private fun open() {
        // With no points array, a tap does nothing; the same holds below when fewer than two
        // usable points remain.
        val points = route.optJSONArray("points") ?: return
        // optDouble gives NaN for a missing or non-numeric coordinate, so the finite check drops
        // such points, and mapNotNull drops entries that are not objects.
        val all = (0 until points.length()).mapNotNull { points.optJSONObject(it) }
            .filter { it.optDouble("lat").isFinite() && it.optDouble("lon").isFinite() }
        if (all.size < 2) return
        // Locale.ROOT keeps a dot as the decimal separator, so the comma only ever separates
        // latitude from longitude.
        fun place(point: JSONObject) = String.format(Locale.ROOT, "%.6f,%.6f", point.optDouble("lat"), point.optDouble("lon"))
        // Maps URLs accept only a few waypoints, so eight are spread evenly along the route.
        val between = (1..8).map { all[it * (all.size - 1) / 9] }.distinct()
        // Waypoint indices are k × (size − 1) / 9 for k = 1..8; with 3 points these are
        // 0,0,0,0,1,1,1,1, so distinct leaves the first point and the middle one.
        val uri = Uri.parse("https://www.google.com/maps/dir/").buildUpon()
            .appendQueryParameter("api", "1")
            .appendQueryParameter("origin", place(all.first()))
            .appendQueryParameter("destination", place(all.last()))
            .appendQueryParameter("waypoints", between.joinToString("|", transform = ::place))
            .appendQueryParameter("travelmode", "walking")
            .build()
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (error: ActivityNotFoundException) {
            Toast.makeText(context, UiLocalizer.ui("Не удалось открыть карту"), Toast.LENGTH_LONG).show()
        }
    }
}
