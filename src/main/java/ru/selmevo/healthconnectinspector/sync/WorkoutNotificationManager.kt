/*
 * Posts one summary notification for newly synced workouts, and only for those that the server's
 * day history also lists. show keeps the workouts that pass WorkoutNotificationPolicy.recent and
 * fetches each distinct local start date through HistoryApiClient. It collects the exercise record
 * keys from those days and hands recent workouts with matching keys to post. canNotify is checked
 * both before and after the suspending fetch, and the signed-in user id must be unchanged, so a
 * logout or a permission change during the fetch posts nothing. Every post reuses NOTIFICATION_ID,
 * so a newer summary replaces the older one.
 */
package ru.selmevo.healthconnectinspector.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.MainActivity
import ru.selmevo.healthconnectinspector.UiLocalizer

object WorkoutNotificationManager {
    private const val CHANNEL_ID = "new_workouts"
    /**
     * Also used as the PendingIntent request code, so with FLAG_UPDATE_CURRENT each post updates
     * the same intent instead of adding a new one.
     */
    private const val NOTIFICATION_ID = 4100

    suspend fun show(context: Context, workouts: List<SyncedWorkout>) {
        if (workouts.isEmpty() || !canNotify(context)) return
        // The user id is captured here to detect a change of session while the day history is
        // loading.
        val userId = AuthSession.user?.id ?: return
        val now = Instant.now()
        // Filtering happens before any network call, so no request is made when nothing is recent.
        val recent = workouts.filter { WorkoutNotificationPolicy.recent(it, now) }
        if (recent.isEmpty()) return
        val visible = runCatching {
            // Dates are taken in the device's zone, so a workout started at 23:30 local time is
            // looked up under that local day even if its UTC date differs; distinct means each day
            // is fetched once.
            recent.map { it.startedAt.atZone(ZoneId.systemDefault()).toLocalDate() }.distinct()
                .flatMap { date ->
                    val ids = HistoryApiClient().day(date.toString()).context.optJSONArray("exercises")
                    // A missing exercises array yields no keys, and entries lacking either id or
                    // package are skipped rather than failing the whole day.
                    ids?.let {
                        (0 until it.length()).mapNotNull { i ->
                            val item = it.getJSONObject(i)
                            if (item.isNull("external_record_id") || item.isNull("package_name")) null else
                                WorkoutNotificationPolicy.RecordKey(
                                    item.getString("external_record_id"), item.getString("package_name")
                                )
                        }
                    }.orEmpty()
                }.toSet()
        }.getOrElse {
            // Any ordinary exception from the fetch or JSON parsing silently cancels the
            // notification; cancellation and Errors are rethrown, so coroutine cancellation still
            // propagates.
            when (it) {
                is CancellationException -> throw it
                is Exception -> return
                else -> throw it
            }
        }
        // counted gets a fresh instant, so a workout that aged out of the recency window during
        // the fetch is dropped.
        if (AuthSession.user?.id == userId && canNotify(context)) post(
            context, WorkoutNotificationPolicy.counted(recent, visible, Instant.now())
        )
    }

    /**
     * Updates the description of an existing "birthday_greeting" channel if one exists, and only
     * on the first run while the preference flag is unset clears the current workout notification.
     */
    fun migrate(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.getNotificationChannel("birthday_greeting")?.let {
            it.description = UiLocalizer.text(context, "Персональное поздравление SelfTrainee")
            manager.createNotificationChannel(it)
        }
        val prefs = context.getSharedPreferences("notification_policy", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("counted_workouts_v1", false)) {
            manager.cancel(NOTIFICATION_ID)
            prefs.edit().putBoolean("counted_workouts_v1", true).apply()
        }
    }

    /**
     * A channel that does not exist yet counts as allowed, because post creates it; an explicitly
     * muted channel or a blocked channel group suppresses posting.
     */
    private fun canNotify(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel(CHANNEL_ID)
        if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        val group = channel?.group?.let(manager::getNotificationChannelGroup)
        return group?.isBlocked != true
    }

    private fun post(context: Context, workouts: List<SyncedWorkout>) {
        if (workouts.isEmpty()) return
        // Runs on every post so the channel exists before notify; recreating an existing channel
        // refreshes its name and description but keeps the importance the user chose.
        createChannel(context)
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(
            context, NOTIFICATION_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Never null here because the list is non-empty; it is used only for the single-workout
        // text.
        val latest = workouts.maxByOrNull { it.endedAt } ?: return
        val title = if (workouts.size == 1) {
            UiLocalizer.text(context, "Получена новая тренировка")
        } else {
            UiLocalizer.format(context, "Получены новые тренировки: {0}", workouts.size)
        }
        // With five workouts, the title carries the count 5 and the text shows the names of the
        // three latest by end time, joined with " · ".
        val text = if (workouts.size == 1) workoutDescription(context, latest)
        else workouts.sortedByDescending { it.endedAt }.take(3)
            .joinToString(" · ") { workoutName(it) }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT).build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, notification)
    }

    private fun workoutDescription(context: Context, workout: SyncedWorkout): String {
        // Rounds down to whole minutes and then raises anything shorter than a minute to 1, so a
        // 40-second workout shows 1.
        val minutes = Duration.between(workout.startedAt, workout.endedAt).toMinutes()
            .coerceAtLeast(1)
        return UiLocalizer.format(
            context, "{0}, {1} мин. Данные добавлены в SelfTrainee.",
            workoutName(workout), minutes
        )
    }

    /**
     * A title that is blank after trimming falls back to a localized label for normalizedType, and
     * unknown types get the generic label.
     */
    private fun workoutName(workout: SyncedWorkout) = workout.title?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: UiLocalizer.ui(
            when (workout.normalizedType) {
                "running" -> "Бег"
                "walking" -> "Ходьба"
                "cycling" -> "Велосипед"
                "strength_training", "weightlifting" -> "Силовая тренировка"
                "swimming" -> "Плавание"
                "scuba_diving" -> "Дайвинг"
                "skiing" -> "Лыжи"
                "snowboarding" -> "Сноуборд"
                "skating" -> "Коньки"
                else -> "Тренировка"
            }
        )

    private fun createChannel(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, UiLocalizer.text(context, "Новые тренировки"),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = UiLocalizer.text(
                        context, "Уведомления об учтённых тренировках из Health Connect"
                    )
                }
            )
    }
}
