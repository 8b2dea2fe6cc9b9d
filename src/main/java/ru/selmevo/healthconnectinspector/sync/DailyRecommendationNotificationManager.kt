/*
 * Posts at most one recommendation notification per signed-in user per local day, after a sleep
 * session that ended today. showAfterSleep runs every check under a mutex, fetches text from the
 * daily summary API and passes it to show, which creates the channel and posts a notification that
 * opens MainActivity. A SharedPreferences flag keyed by user id and date is written only when show
 * returns true. A skipped or failed post therefore leaves the day open for another attempt.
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
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.selmevo.healthconnectinspector.AnalysisTone
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.MainActivity

object DailyRecommendationNotificationManager {
    private const val CHANNEL_ID = "daily_recommendation"
    private const val NOTIFICATION_ID = 4300
    private const val PREFS_NAME = "fitme360_daily_recommendations"
    /**
     * The lock is held across the network call, so two overlapping calls cannot both pass the
     * delivered-flag check before either one writes it.
     */
    private val notificationMutex = Mutex()

    suspend fun showAfterSleep(context: Context, latestSleepEndAt: Instant?) {
        notificationMutex.withLock {
            val sleepEndAt = latestSleepEndAt ?: return
            val now = Instant.now()
            // Rejects sleep that ends in the future or more than 18 hours ago; sleep ending at
            // 07:00 passes this test until 01:00 the next day.
            if (Duration.between(sleepEndAt, now).let { it.isNegative || it > Duration.ofHours(18) }) return

            val zone = ZoneId.systemDefault()
            val recoveryDate = LocalDate.now(zone)
            // Compared in the device time zone, so sleep that ended yesterday is ignored even
            // within the 18-hour window, which cuts the example above off at midnight.
            if (sleepEndAt.atZone(zone).toLocalDate() != recoveryDate) return

            val user = AuthSession.user ?: return
            val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // For user id 42 the key is "sent_42_" followed by the ISO local date, so each user
            // and day has a separate flag.
            val deliveryKey = "sent_${user.id}_$recoveryDate"
            if (preferences.getBoolean(deliveryKey, false)) return
            // Checked before the request so no API call is made while notifications are blocked.
            if (!canNotify(context)) return

            val response = DailySummaryApiClient().generateToday(
                "on_demand",
                AnalysisTone.current(context).apiValue,
                "notification"
            )
            // The user may have signed out or switched accounts while the request was running
            if (AuthSession.user?.id != user.id) return
            // Falls back to the summary when the recommendation is blank; if both are blank,
            // nothing is posted or recorded.
            val text = response.recommendation.trim().ifEmpty { response.summary.trim() }
            if (text.isNotEmpty() && show(context, text)) {
                preferences.edit().putBoolean(deliveryKey, true).apply()
            }
        }
    }

    private fun show(context: Context, text: String): Boolean {
        // Checked again because settings or permission may change during the network request.
        if (!canNotify(context)) return false
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Рекомендация на сегодня",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Утренняя рекомендация после получения данных сна" }
        )
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The notification id also serves as the request code, and FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for every post.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Рекомендация на сегодня")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // A fixed id replaces any earlier recommendation notification instead of stacking a new
        // one.
        manager.notify(NOTIFICATION_ID, notification)
        return true
    }

    private fun canNotify(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel(CHANNEL_ID)
        // Before the channel is first created the lookup returns null, which passes this check.
        if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        // Below Android 13 no runtime permission is needed to post notifications.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }
}
