package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

/** The main screen's scroll, which the rename dialog returns to after saving. */
internal val MainActivity.rootScroll: ScrollView get() = findViewById(R.id.rootScroll)

/**
 * The detected type of a workout, without the user's own name: the first candidate that names a
 * real sport, as the calendar day shows it.
 */
internal fun MainActivity.workoutDisplayType(exercise: JSONObject): String = SportTypeCatalog.bestType(
    listOf("normalized_type", "exercise_type", "title")
        .map { exercise.optString(it).trim() }
        .filter { it.isNotBlank() && it != "null" },
)

/**
 * The analysis as shown on the page: the compact text (summary, comparison with earlier workouts,
 * the user's comment) and the recommendation, which goes on the advice card.
 */
internal fun MainActivity.formatCompactWorkoutAnalysis(analysis: JSONObject): Pair<String, String> {
    fun field(name: String) = analysis.optString(name).trim().takeIf { it.isNotBlank() && it != "null" }
    val comment = field("userComment")?.let { UiLocalizer.format(this, "Ваш комментарий: {0}", it) }
    val text = listOfNotNull(field("summary"), field("comparison"), comment).joinToString("\n\n")
    return text to field("recommendation").orEmpty()
}

internal fun MainActivity.renderWorkoutAnalysis(view: TextView, advice: AdviceCardView, analysis: Pair<String, String>) {
    view.text = ExerciseGuide.link(this, analysis.first)
    view.visibility = View.VISIBLE
    // Without a recommendation the advice card stays hidden rather than showing an empty body.
    advice.visibility = if (analysis.second.isBlank()) View.GONE else View.VISIBLE
    advice.setContent(UiLocalizer.text(this, "Рекомендация"), analysis.second)
}

/** Scrolls the nearest enclosing scroll so that [view] starts at its top, after the next layout. */
internal fun MainActivity.scrollToHistoryView(view: View) {
    var scroll: View? = view.parent as? View
    while (scroll != null && scroll !is ScrollView) scroll = scroll.parent as? View
    val host = scroll as? ScrollView ?: return
    host.post {
        var top = 0
        var current: View? = view
        while (current != null && current !== host) {
            top += current.top
            current = current.parent as? View
        }
        host.smoothScrollTo(0, (top - dp(12)).coerceAtLeast(0))
    }
}
