/*
 * Posts the evening check-in notification at most once per signed-in user per local day. show
 * returns false when CheckinTiming.isDue rejects the scheduled time, when no user is signed in, or
 * when notification permission is denied on Android 13 and later. It returns true both when
 * today's notification was already sent and after posting a new one. The sent flag is kept in
 * private SharedPreferences and is written only after notify. Tapping the notification opens
 * MainActivity with an extra that asks it to open the check-in.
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
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.ZonedDateTime
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.MainActivity
import ru.selmevo.healthconnectinspector.UiLocalizer

object DailyCheckinNotificationManager {
  const val CHANNEL_ID = "daily_checkin"
  const val NOTIFICATION_ID = 3001

  fun show(context: Context, scheduledAt: Long = System.currentTimeMillis()): Boolean {
    val localNow = ZonedDateTime.now()
    // With the default scheduledAt, the due check is made against the current time.
    if (!CheckinTiming.isDue(scheduledAt, localNow.toInstant().toEpochMilli(), localNow.zone)) return false
    val userId = AuthSession.user?.id ?: return false
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return false
    // The date comes from the default time zone, so a new key, and a new notification, becomes
    // possible after each local midnight.
    val date = LocalDate.now().toString()
    val prefs = context.getSharedPreferences("fitme360_daily_checkin", Context.MODE_PRIVATE)
    // One notification per user per day
    val key = "sent_${userId}_$date"
    if (prefs.getBoolean(key, false)) return true
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Вечерний вопрос", NotificationManager.IMPORTANCE_DEFAULT).apply {
        description = "Напоминание рассказать о нагрузке за день"
      }
    )
    val launchIntent = Intent(context, MainActivity::class.java).apply {
      putExtra("open_daily_checkin", true)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
    // extras. FLAG_IMMUTABLE is required from Android 12.
    val intent = PendingIntent.getActivity(
      context,
      NOTIFICATION_ID,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    manager.notify(
      NOTIFICATION_ID,
      NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("Как прошёл день?")
        .setContentText("Расскажи, что сегодня было физически тяжёлым или утомительным помимо тренировок.")
        .setStyle(
          NotificationCompat.BigTextStyle().bigText(
            UiLocalizer.ui("Расскажи, что сегодня делал помимо записанных тренировок: физическая работа, перенос тяжестей, лестницы, жара, длительная нагрузка и всё, что заметно утомило.")
          )
        )
        .setAutoCancel(true)
        .setContentIntent(intent)
        .build()
    )
    // The flag is written asynchronously, and only after notify, so a failure before this point
    // leaves the day unmarked.
    prefs.edit().putBoolean(key, true).apply()
    return true
  }
}
