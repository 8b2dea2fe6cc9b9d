/*
 * Enqueues one delayed BirthdayNotificationWorker run under a unique name, replacing any pending
 * run. It fires five seconds from now when includeToday is set and today matches the user's birth
 * month and day, otherwise at the next 09:00 local time.
 */
package ru.selmevo.healthconnectinspector.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import ru.selmevo.healthconnectinspector.AuthSession

object BirthdayNotificationScheduler {
    private const val WORK_NAME = "fitme_birthday_check"

    fun scheduleNext(context: Context, includeToday: Boolean = true) {
        val now = ZonedDateTime.now()
        // A missing user, a null date or an unparseable date all end as null, which counts as not
        // a birthday.
        val birthDate = runCatching { LocalDate.parse(AuthSession.user?.birthDate) }.getOrNull()
        val birthdayToday = birthDate != null && birthDate.month == now.month &&
            birthDate.dayOfMonth == now.dayOfMonth
        val runAt = if (includeToday && birthdayToday) {
            now.plusSeconds(5)
        } else {
            var next = now.withHour(9).withMinute(0).withSecond(0).withNano(0)
            // Example: a call at 09:00 or later moves the run to 09:00 tomorrow.
            if (!next.isAfter(now)) next = next.plusDays(1)
            next
        }

        val request = OneTimeWorkRequest.Builder(BirthdayNotificationWorker::class.java)
            .setInitialDelay(Duration.between(now, runAt).toMillis(), TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }
}
