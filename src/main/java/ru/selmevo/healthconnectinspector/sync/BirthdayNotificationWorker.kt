/*
 * Shows a birthday notification with a greeting from the server when today's month and day match
 * the signed-in user's birth date, at most once per user and calendar year. A per-user, per-year
 * flag in private SharedPreferences marks that the greeting was shown. A matching run checks
 * notification permission, fetches the greeting, confirms the account is unchanged, posts the
 * notice and sets the flag. Every completed run schedules the next check. An exception is recorded
 * to RemoteDiagnostics and returns retry.
 */
package ru.selmevo.healthconnectinspector.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.RemoteDiagnostics
import ru.selmevo.healthconnectinspector.UiLocalizer

/**
 * Runs daily at 9:00 (BirthdayNotificationScheduler). On the user's birthday it shows the server's
 * greeting once that year.
 */
class BirthdayNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext
        try {
            val user = AuthSession.user
            // A null or unparsable birth date becomes null here, so the run skips the greeting
            // instead of failing.
            val birthDate = runCatching { LocalDate.parse(user?.birthDate) }.getOrNull()
            val today = LocalDate.now()
            val prefs = app.getSharedPreferences("fitme360_birthday", Context.MODE_PRIVATE)
            // The key holds the user id and the current year, for example user 42 gets a separate
            // flag each year, so the greeting can return next birthday.
            val key = "sent_${user?.id}_${today.year}"
            // The year of birth is ignored. canNotify comes last, so the greeting request is never
            // made when the notice could not be shown.
            if (user != null && birthDate != null && birthDate.month == today.month &&
                birthDate.dayOfMonth == today.dayOfMonth && !prefs.getBoolean(key, false) && canNotify(app)
            ) {
                val greeting = BirthdayGreetingApiClient().greeting()
                // The account may have changed while the greeting was generated.
                if (AuthSession.user?.id == user.id && greeting.isNotEmpty()) {
                    show(app, greeting)
                    // The flag is set only after notify returns, so a throw before this point lets
                    // a retry show the greeting again.
                    prefs.edit().putBoolean(key, true).apply()
                }
            }
            // Rescheduled only after a completed check; a failure retries with backoff instead.
            BirthdayNotificationScheduler.scheduleNext(app, includeToday = false)
            Result.success()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the work stops, rather than becoming a diagnostic record
            // and a retry.
            throw error
        } catch (error: Exception) {
            RemoteDiagnostics.record("worker.birthday.failure", error)
            Result.retry()
        }
    }

    /**
     * Before API 33 there is no runtime notification permission, so only the app-level enabled
     * switch is checked.
     */
    private fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    private fun show(context: Context, greeting: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing id keeps the user's channel settings, so it is
        // called on every show.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, UiLocalizer.text(context, "День рождения"), NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = UiLocalizer.text(context, "Персональное поздравление SelfTrainee")
            }
        )
        // The launcher entry of the app, so the notice opens it like its icon does.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // With no launch intent the notice is posted without a tap action.
        val pending = open?.let {
            // The notification id is reused as the request code, and FLAG_UPDATE_CURRENT makes an
            // earlier pending intent with that code take this intent's extras.
            PendingIntent.getActivity(context, NOTIFICATION_ID, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        // The fixed id makes a second notify replace an earlier birthday notice instead of adding
        // another.
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(UiLocalizer.text(context, "С днём рождения!"))
                .setContentText(greeting)
                .setStyle(NotificationCompat.BigTextStyle().bigText(greeting))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
        )
    }

    private companion object {
        const val CHANNEL_ID = "birthday_greeting"
        const val NOTIFICATION_ID = 4500
    }
}
