/*
 * Picks a short congratulation to show after a workout, in Russian or English, while avoiding
 * texts this user saw recently. A fixed pool of eight Russian–English pairs gains two morning or
 * two evening pairs, depending on the device's current hour. The pool is then filtered against a
 * per-user history kept in private SharedPreferences. The chosen pair's Russian text is added to
 * that history, so the history does not depend on the display language.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import java.time.LocalTime

internal object WorkoutEncouragement {
    fun next(context: Context, user: Long, russian: Boolean): String {
        val messages = mutableListOf(
            "Сегодня вы нашли время для тренировки. Отличная работа!" to
                "You made time to train today. Great work!",
            "Тренировка позади. Спасибо себе за эти усилия!" to
                "Your workout is done. Give yourself credit for the effort!",
            "Ещё одна тренировка в вашей истории. Так держать!" to
                "Another workout in your history. Keep it up!",
            "Вы уделили время себе. Это здорово!" to
                "You took time for yourself. Well done!",
            "Сегодня вы сделали ещё один шаг к своей цели." to
                "Today you took another step toward your goal.",
            "Хорошая работа! Теперь можно спокойно перевести дыхание." to
                "Good work! Take a moment to catch your breath.",
            "Ваши усилия заслуживают похвалы. Спасибо за тренировку!" to
                "Your effort deserves recognition. Thanks for training!",
            "Занятие завершено. Приятно добавить ещё одну тренировку в копилку!" to
                "Session complete. One more workout to look back on!"
        )

        // The local clock hour decides the extras: 4–11 adds the morning lines, 17–23 adds the
        // evening lines, and hours 0–3 and 12–16 keep only the base eight.
        val hour = LocalTime.now().hour
        when (hour) {
            in 4..11 -> {
                messages += "Начать утро с движения — здорово. Отличная работа!" to
                    "Starting your morning with movement is great. Well done!"
                messages += "Утренняя тренировка уже позади. Приятного вам дня!" to
                    "Your morning workout is behind you. Have a good day!"
            }
            in 17..23 -> {
                messages += "Здорово, что вечером вы нашли время для себя и движения!" to
                    "Great that you found time for yourself and movement this evening!"
                messages += "Вечерняя тренировка позади. Теперь уделите время отдыху." to
                    "Your evening workout is done. Make some time to rest now."
            }
        }

        val preferences = context.getSharedPreferences("workout_encouragement", Context.MODE_PRIVATE)
        // History is stored separately for each user id.
        val key = "recent-$user"
        // Messages shown recently to this user are skipped so the same text doesn't repeat
        val recent = preferences.getString(key, "").orEmpty()
            .split('\n')
            .filter { it.isNotBlank() }
        // The history holds at most six texts and the base pool has eight, so at least two
        // candidates always remain and random() below always has something to pick.
        val available = messages.filterNot { it.first in recent }
        val selected = available.random()
        // Texts are stored joined by newlines, and only the last six survive after appending. For
        // example, six stored plus one new drops the oldest. apply() writes asynchronously.
        preferences.edit()
            .putString(key, (recent + selected.first).takeLast(6).joinToString("\n"))
            .apply()
        return if (russian) selected.first else selected.second
    }
}
