/*
 * Sends workout completion, match, automatic-workout and feedback calls to the app's API, and
 * builds the two dialogs that drive some of them. Every network call goes through request. It runs
 * on the IO dispatcher and requires the session to belong to the given user both before sending
 * and after the reply. It also turns any non-2xx status into an ApiFailure. Removal, timed
 * finishes, automatic-workout decisions, match answers and confirmed completions then run mark,
 * which rewrites a per-user, per-day entry in the exercise_completion_v1 preferences. The match
 * dialog posts a same-or-separate answer, and the confirm dialog lets the user adjust start and
 * end, runs the caller's sync, then posts the completion.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.PlannedWorkout

internal object WorkoutCompletionFlow {
    /**
     * Posts an empty JSON object to the removal endpoint and clears local guided-workout progress
     * for each plan id in the reply's restoredPlans array. It then marks the day. When the array
     * is missing the loop runs zero times, so only the mark happens.
     */
    suspend fun remove(context: Context, user: Long, id: Long): JSONObject {
        val result = request(user, "/api/v1/workout/$id/remove", JSONObject())
        val restored = result.optJSONArray("restoredPlans")
        val preferences = context.getSharedPreferences("guided_workout_v2", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // Drop saved guided-workout progress of every plan the server restored.
        for (index in 0 until (restored?.length() ?: 0)) {
            val planId = restored!!.getLong(index)
            // The trailing colon keeps the match exact: for user 5 and plan 12 the prefix 5:12:
            // does not catch keys of plan 120, which start with 5:120:.
            val prefix = "$user:$planId:"
            preferences.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        }
        // All removals are committed together by this single apply, so preferences.all still
        // returns the unedited map while the loop runs.
        editor.apply()
        mark(context, user)
        return result
    }

    /**
     * Rewrites startedAt and endedAt in the caller's payload in place, from ISO instants to local
     * time with offset. It then posts the payload and accepts the reply only if ok is true and
     * exerciseId is positive. A missing key, or a value Instant.parse cannot read, throws before
     * any request is sent.
     */
    suspend fun finishTimed(context: Context, user: Long, workoutId: Long, payload: JSONObject): JSONObject {
        listOf("startedAt", "endedAt").forEach { key ->
            val value = payload.getString(key)
            // For example, in a zone at +03:00 the instant time 07:30:00Z is written back as
            // 10:30:00+03:00. In a zone with zero offset the XXX pattern prints Z.
            payload.put(
                key,
                Instant.parse(value).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
            )
        }
        // A payload carrying freeRecordingId goes to the free-tempo endpoint. Otherwise the
        // workoutId argument names the planned workout to complete.
        val path = if (payload.has("freeRecordingId")) "/api/v1/workout/free-tempo"
        else "/api/v1/training-plan/workout/$workoutId/complete-timed"
        val result = request(user, path, payload)
        // A 2xx reply without this confirmation throws IllegalStateException, so mark is skipped
        // and the caller sees a failure.
        check(result.optBoolean("ok") && result.optLong("exerciseId") > 0) { "Сервер не подтвердил сохранение тренировки" }
        mark(context, user)
        return result
    }

    /**
     * Posts the feedback values for one exercise and returns the reply. Unlike the other posting
     * calls in this object, it does not run mark.
     */
    suspend fun saveFeedback(user: Long, exerciseId: Long, values: JSONObject): JSONObject =
        request(user, "/api/v1/workout/$exerciseId/feedback", values)

    /**
     * data decides the verb: null sends a GET with no body, while any object, even an empty one,
     * sends a POST carrying its JSON text.
     */
    private suspend fun request(user: Long, path: String, data: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // Throws if there is no diagnostic session or if it belongs to another user, so the
            // request is never opened under the wrong account.
            val (session, token) = checkNotNull(AuthSession.diagnosticSession())
            check(session.id == user)
            val connection = URL("${AppConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.requestMethod = if (data == null) "GET" else "POST"
                connection.setRequestProperty("Authorization", "Bearer $token")
                ApiClientVersion.apply(connection)
                if (data != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Kotlin's toByteArray with no argument encodes the JSON text as UTF-8.
                    connection.outputStream.use { it.write(data.toString().toByteArray()) }
                }
                val status = connection.responseCode
                // Reading responseCode sends the request. Any status outside 200..299 is thrown as
                // an ApiFailure built from the connection, and the finally block still
                // disconnects.
                if (status !in 200..299) throw ApiFailure.from(connection, status)
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                // The signed-in user must not have changed while the request was running.
                JSONObject(body).also { check(AuthSession.user?.id == user) }
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Stores a fresh random UUID under assessment, the user and today's local date. This replaces
     * any earlier value for that day, so the stored value changes after every call that reaches
     * mark.
     */
    private fun mark(context: Context, user: Long) {
        context.getSharedPreferences("exercise_completion_v1", Context.MODE_PRIVATE)
            .edit().putString("assessment:$user:${LocalDate.now()}", UUID.randomUUID().toString()).apply()
    }

    /**
     * No data is passed, so this is a GET.
     */
    suspend fun pending(user: Long): JSONObject = request(user, "/api/v1/workout-matches")

    /**
     * No data is passed, so this is a GET on the same path that decideAutomatic posts to.
     */
    suspend fun automatic(user: Long): JSONObject = request(user, "/api/v1/automatic-workouts")

    /**
     * Posts the accept or reject choice for one automatic workout, identified by its exercise id,
     * then marks the day.
     */
    suspend fun decideAutomatic(context: Context, user: Long, id: Long, accept: Boolean): JSONObject {
        val result = request(user, "/api/v1/automatic-workouts",
            JSONObject().put("exerciseId", id).put("accept", accept))
        mark(context, user)
        return result
    }

    /**
     * Shows a dialog for the first entry of matches only. Nothing is shown when the array is
     * missing or empty, or when the signed-in user has changed since the response was fetched.
     */
    fun showMatches(context: Context, user: Long, response: JSONObject, onChanged: () -> Unit) {
        val rows = response.optJSONArray("matches") ?: return
        if (rows.length() == 0 || AuthSession.user?.id != user) return
        showMatchDialog(context, user, rows.getJSONObject(0), onChanged)
    }

    /**
     * check throws IllegalStateException in a non-debuggable build before also runs. In a
     * debuggable build the dialog opens with user 0 and preview set, so its answer buttons only
     * close it.
     */
    fun showMatchPreview(context: Context, row: JSONObject) =
        check((context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0).also {
            showMatchDialog(context, 0L, row, {}, preview = true)
        }

    /**
     * Builds and shows the merge question for one match row. Close and Later dismiss without any
     * request. The two answer buttons post the choice and, on success, mark the day and call
     * onChanged.
     */
    private fun showMatchDialog(
        context: Context,
        user: Long,
        row: JSONObject,
        onChanged: () -> Unit,
        preview: Boolean = false
    ) {
        val russian = AppLanguage.currentCode(context) == "ru"
        fun tr(ru: String, en: String): String = UiLocalizer.ui(ru)
        val manualTime = tr("мин", "min")
        // Server times may use a space between date and time; replacing it with T lets
        // Instant.parse read them. A value that is still unreadable, or a missing key, is shown as
        // the raw optString value.
        fun timestamp(key: String) = runCatching {
            Instant.parse(row.getString(key).replace(' ', 'T')).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        }.getOrDefault(row.optString(key))
        val message = tr("Отмечено в плане", "Completed in plan") +
            ": ${row.optString("manualTitle")}\n${timestamp("manualStartedAt")} · ${row.optInt("manualMinutes")} $manualTime\n\n" +
            "${row.optString("source")}: ${row.optString("title")}\n${timestamp("startedAt")} · ${row.optInt("minutes")} $manualTime" +
            tr(
                "\n\nПри объединении нагрузка учитывается один раз. До подтверждения записи остаются отдельными.",
                "\n\nMerging counts this workout once. Until confirmed, records remain separate."
            )
        // Rounds density-scaled pixels to the nearest whole value: dp(11) at density 2.625 is
        // 28.875 + 0.5 = 29.375, giving 29.
        fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
        fun label(size: Float, bold: Boolean = false): TextView = TextView(context).apply {
            textSize = size
            includeFontPadding = false
            setTextColor(context.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, if (bold) 700 else 400)
        }

        val surface = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(20))
        }
        val close = ImageButton(context).apply {
            setImageResource(R.drawable.dialog_close_approved)
            background = null
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(11), dp(11), dp(11), dp(11))
            contentDescription = tr("Закрыть", "Close")
        }
        surface.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                label(22f, true).apply {
                    text = tr("Это та же тренировка?", "Is this the same workout?")
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(close, LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        val detailsText = label(16f).apply { text = message }
        surface.addView(
            detailsText,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            }
        )

        val confirm = Button(context).apply {
            text = tr("Да, объединить", "Yes, merge")
            StandardUi.dialogActionButton(this, false)
        }
        val separate = Button(context).apply {
            text = tr("Нет, разные", "No, separate")
            StandardUi.dialogActionButton(this, true)
        }
        surface.addView(
            LinearLayout(context).apply {
                addView(
                    separate,
                    LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(6) }
                )
                addView(
                    confirm,
                    LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(6) }
                )
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply {
                topMargin = dp(16)
            }
        )
        val later = Button(context).apply {
            text = tr("Позже", "Later")
            StandardUi.dialogActionButton(this, true)
        }
        surface.addView(
            later,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply {
                topMargin = dp(4)
            }
        )

        // The content sits in a ScrollView, so a long message stays reachable when the dialog is
        // shorter than its content.
        val dialog = FitMeDialogBuilder(context, false)
            .setView(ScrollView(context).apply { addView(surface) })
            .create()
        close.setOnClickListener { dialog.dismiss() }
        later.setOnClickListener { dialog.dismiss() }
        // Disabling both answers stops a second submission while one is in flight. The request
        // runs in the context's lifecycle scope when the context is a LifecycleOwner.
        fun resolve(same: Boolean) {
            if (preview) {
                dialog.dismiss()
                return
            }
            confirm.isEnabled = false
            separate.isEnabled = false
            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                try {
                    // row.getLong throws for a missing workoutId or exerciseId, and that lands in
                    // the same catch as a network failure.
                    request(user, "/api/v1/workout-matches", JSONObject()
                        .put("workoutId", row.getLong("workoutId"))
                        .put("exerciseId", row.getLong("exerciseId"))
                        .put("same", same))
                    mark(context, user)
                    dialog.dismiss()
                    onChanged()
                } catch (e: Exception) {
                    // Built from the original message rather than the current text, so repeated
                    // failures show the error note only once.
                    detailsText.text = message + tr(
                        "\n\nНе удалось сохранить. Проверьте сеть и повторите.",
                        "\n\nCould not save. Check connection and retry."
                    )
                    confirm.isEnabled = true
                    separate.isEnabled = true
                }
            }
        }
        confirm.setOnClickListener { resolve(true) }
        separate.setOnClickListener { resolve(false) }
        dialog.show()
    }

    /**
     * Checks the active minutes, then shows a dialog with an editable start and end on the plan
     * date. Finish checks the interval, runs the caller's sync and posts the completion with a
     * plan fingerprint. It then marks the day and calls onFinished.
     */
    fun confirm(
        context: Context,
        user: Long,
        workout: PlannedWorkout,
        minutes: Int,
        stepCount: Int,
        sync: suspend () -> Unit,
        onFinished: () -> Unit
    ) {
        val russian = AppLanguage.currentCode(context) == "ru"
        fun tr(ru: String, en: String): String = UiLocalizer.ui(ru)
        // The accepted range is 1 to 1,440 minutes, which is 24 hours. Anything else shows a
        // notice and opens no dialog.
        if (minutes !in 1..1_440) {
            FitMeDialogBuilder(context).setMessage(tr(
                "Отметьте хотя бы один выполненный шаг. Общее время — не больше 24 часов.",
                "Check at least one completed step. Total time must not exceed 24 hours."
            )).setPositiveButton("OK", null).show()
            return
        }
        fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
        fun label(size: Float, bold: Boolean = false): TextView = TextView(context).apply {
            textSize = size
            setTextColor(context.getColor(R.color.brand_ink))
            includeFontPadding = false
            AppTypography.applyTypeface(this, if (bold) 700 else 400)
        }
        val planDate = LocalDate.parse(workout.date)
        val zone = ZoneId.systemDefault()
        // For today the interval ends now: with minutes 45 at 18:07:33, seconds are dropped, so
        // start is 17:22 and end is 18:07. For another day it starts at the plan's time, or at
        // noon when that time is null or unreadable.
        var start = if (planDate == LocalDate.now()) {
            ZonedDateTime.now(zone).withSecond(0).withNano(0).minusMinutes(minutes.toLong())
        } else {
            val time = runCatching { LocalTime.parse(workout.time ?: "12:00") }.getOrDefault(LocalTime.NOON)
            planDate.atTime(time).atZone(zone)
        }
        var end = start.plusMinutes(minutes.toLong())
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(18))
        }
        val close = ImageButton(context).apply {
            setImageResource(R.drawable.dialog_close_approved)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(9), dp(9), dp(9), dp(9))
            background = null
            contentDescription = tr("Закрыть", "Close")
        }
        layout.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                setImageResource(R.drawable.finish_dumbbell_approved)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(dp(42), dp(42)).apply { marginEnd = dp(9) })
            addView(label(21f, true).apply {
                text = tr("Завершить тренировку", "Finish workout")
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(close, LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        layout.addView(label(16f).apply {
            text = tr(
                "Выполнено шагов: $stepCount · $minutes мин",
                "Completed steps: $stepCount · $minutes min"
            )
            setPadding(dp(12), 0, dp(12), 0)
            gravity = Gravity.CENTER_VERTICAL
            background = StandardUi.shape(context, 0xffeaf7ff.toInt(), 10, true)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply {
            topMargin = dp(10)
        })
        layout.addView(label(16f).apply {
            text = tr(
                "Подтвердите начало и окончание. Перерывы могут входить в интервал, но не добавляются к активным минутам.",
                "Confirm start and end. The interval may include breaks, which do not add active minutes."
            )
            setPadding(0, 0, 0, 0)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        val startText = label(16f)
        val endText = label(16f)
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        fun refresh() {
            startText.text = tr("Начало: ", "Start: ") + start.format(formatter)
            endText.text = tr("Окончание: ", "End: ") + end.format(formatter)
        }
        listOf(startText, endText).forEach { view ->
            view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            view.isClickable = true
            view.isFocusable = true
            view.setPadding(dp(12), 0, dp(12), 0)
            view.background = StandardUi.shape(context, Color.WHITE, 10, true)
            view.setTextColor(context.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(view, 400)
        }
        startText.setOnClickListener {
            // A picked start keeps the plan date. If the current end is no longer after it, end is
            // reset to start plus the active minutes.
            FitMeTimePickerDialog(context, { _, hour, minute ->
                start = planDate.atTime(hour, minute).atZone(zone)
                if (!end.isAfter(start)) end = start.plusMinutes(minutes.toLong())
                refresh()
            }, start.hour, start.minute, true).show()
        }
        endText.setOnClickListener {
            FitMeTimePickerDialog(context, { _, hour, minute ->
                end = planDate.atTime(hour, minute).atZone(zone)
                // An end before the start means the workout ran past midnight.
                if (!end.isAfter(start)) end = end.plusDays(1)
                refresh()
            }, end.hour, end.minute, true).show()
        }
        layout.addView(startText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply {
            topMargin = dp(12)
        })
        layout.addView(endText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply {
            topMargin = dp(8)
        })
        // Fills both time rows before the dialog is shown. Each picker calls refresh again after a
        // change.
        refresh()
        val error = label(14f).apply {
            setTextColor(0xffb3261e.toInt())
            visibility = View.GONE
        }
        layout.addView(error, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
        val cancel = Button(context).apply {
            text = tr("Отмена", "Cancel")
            StandardUi.dialogActionButton(this, true)
        }
        val finish = Button(context).apply {
            text = tr("Завершить", "Finish")
            StandardUi.dialogActionButton(this, false)
        }
        layout.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(cancel, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(6) })
            addView(finish, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(6) })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(14) })
        val dialog = FitMeDialogBuilder(context, false).setView(layout).create()
        close.setOnClickListener { dialog.dismiss() }
        cancel.setOnClickListener { dialog.dismiss() }
        finish.setOnClickListener {
            // Rejects a start off the plan date, an end more than 60 seconds after now, and an
            // interval shorter than the active minutes or of 1,441 minutes or more. Example: today
            // with minutes 30 at 00:10, start falls at 23:40 of the previous day, so the first
            // test fails until a start is picked. With minutes 45, 10:00 to 10:40 gives 40 and is
            // rejected.
            if (start.toLocalDate() != planDate || end.isAfter(ZonedDateTime.now(zone).plusSeconds(60)) ||
                Duration.between(start, end).toMinutes().let { it < minutes || it >= 1_441 }) {
                error.visibility = View.VISIBLE
                error.text = tr(
                    "Проверьте время: интервал должен вмещать выполненные шаги и не заканчиваться в будущем.",
                    "Check time: the interval must contain completed steps and cannot end in the future."
                )
                return@setOnClickListener
            }
            // Stays disabled while the request runs, so a second tap sends nothing. It is enabled
            // again only on failure.
            finish.isEnabled = false
            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                try {
                    // The caller's sync runs first. If it throws, no completion is posted and the
                    // error text appears.
                    sync()
                    // The fingerprint input falls back from instructions to target to title,
                    // taking the first one that is not blank.
                    val planHash = PlanExerciseSteps.fingerprint(
                        workout.instructions.ifBlank { workout.target.ifBlank { workout.title } }
                    )
                    // Times are sent in the same local-with-offset pattern that finishTimed
                    // produces.
                    val body = JSONObject()
                        .put("planHash", planHash)
                        .put("startedAt", start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")))
                        .put("endedAt", end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")))
                    // A non-2xx reply throws here, so mark, dismiss and onFinished run only after
                    // the server accepts the completion.
                    request(user, "/api/v1/training-plan/workout/${workout.id}/complete", body)
                    mark(context, user)
                    dialog.dismiss()
                    onFinished()
                } catch (e: Exception) {
                    error.visibility = View.VISIBLE
                    error.text = tr(
                        "Не удалось подтвердить завершение. Проверьте сеть и время; если план изменился, откройте его заново. Повторное нажатие не создаст дубль.",
                        "Could not confirm completion. Check connection and time; reload if the plan changed. Retrying does not create a duplicate."
                    )
                    finish.isEnabled = true
                }
            }
        }
        dialog.show()
    }
}
