package ru.selmevo.healthconnectinspector

import android.widget.LinearLayout

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Joins a completed workout's card (its [header] already added to [card]) to its page: a tap on
 * the header opens the page full screen; deleting it refreshes home and the calendar.
 */
internal fun MainActivity.addCompletedWorkoutPage(card: LinearLayout, header: CompactWorkoutHeader, exercise: JSONObject) {
    val user = AuthSession.user
    card.addView(completedWorkoutBody(header, exercise,
        open = { body -> WorkoutDetailsPage.show(this, header.title.text.toString(), header, body) },
        remove = { if (user != null) scope.launch { removeWorkoutAndRefresh(user, exercise) } },
    ), LinearLayout.LayoutParams(-1, -2))
}
