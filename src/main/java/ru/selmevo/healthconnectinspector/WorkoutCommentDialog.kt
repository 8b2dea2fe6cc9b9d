/*
 * Shows a dialog that fetches a workout's comment from the server, lets the user edit it and sends
 * it back with PUT. request does the HTTP work on the IO dispatcher and returns parsed JSON. open
 * builds the views, loads the comment in the activity's lifecycle scope and wires Save. The
 * signed-in user id captured at open is checked again after each network step, so results are
 * dropped if the session changed.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Dialog for viewing and editing a workout's comment on the server. */
object WorkoutCommentDialog {
    /** GET loads the comment; with text given, PUT replaces it. */
    private suspend fun request(id: Long, text: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // The same endpoint serves both methods; only the verb and the optional JSON body
            // differ.
            val connection = URL("${AppConfig.API_BASE_URL}/api/v1/workout/$id/comment")
                .openConnection() as HttpURLConnection
            try {
                connection.requestMethod = if (text == null) "GET" else "PUT"
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
                if (text != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use {
                        it.write(JSONObject().put("comment", text).toString()
                            .toByteArray(Charsets.UTF_8))
                    }
                }
                // Reading responseCode sends the request. For non-2xx responses the body comes
                // from errorStream, which can be null.
                val status = connection.responseCode
                val body = (if (status in 200..299) connection.inputStream
                else connection.errorStream)?.let { stream ->
                    BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
                }
                // A non-2xx response becomes an IOException carrying only the status code, which
                // the callers' catch blocks turn into a status message.
                if (status !in 200..299) throw IOException("HTTP $status")
                JSONObject(body.orEmpty())
            } finally {
                // Runs even when a write, read or parse throws.
                connection.disconnect()
            }
        }

    fun open(activity: Activity, id: Long, onSaved: () -> Unit) {
        val userId = AuthSession.user?.id ?: return
        // The cast throws unless the activity is a LifecycleOwner, and coroutines launched in this
        // scope end with the activity's lifecycle.
        val scope = (activity as LifecycleOwner).lifecycleScope
        fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
        val input = EditText(activity).apply {
            hint = UiLocalizer.ui(
                "Напишите обстоятельства тренировки, например: бег в городе, мешали светофоры."
            )
            minLines = 3
            maxLines = 6
            filters = arrayOf(InputFilter.LengthFilter(3_000))
        }
        val status = TextView(activity).apply { text = UiLocalizer.ui("Загрузка комментария…") }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(12))
            addView(input)
            addView(status)
        }
        val dialog = FitMeDialogBuilder(activity)
            .setTitle(UiLocalizer.ui("Комментарий к тренировке"))
            .setView(ScrollView(activity).apply { addView(body) })
            .setNegativeButton(UiLocalizer.ui("Закрыть"), null)
            .setPositiveButton(UiLocalizer.ui("Сохранить и пересчитать"), null)
            .create()
        // Buttons exist only after show, so getButton must follow it.
        dialog.show()
        // Save stays off until the current comment has loaded, so a blank field cannot overwrite
        // it.
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { isEnabled = false }
        scope.launch {
            try {
                val comment = request(id)
                // Drops the response if the signed-in user changed while it loaded.
                if (AuthSession.user?.id != userId) return@launch
                input.setText(comment.optString("comment"))
                status.text = ""
                save.isEnabled = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.text = UiLocalizer.ui(
                    "Не удалось загрузить комментарий. Требуется доступный обновлённый сервер."
                )
            }
        }
        // This listener is set on the button itself instead of through the builder, so a click
        // does not dismiss the dialog and it can stay open on failure.
        save.setOnClickListener {
            if (AuthSession.user?.id != userId) return@setOnClickListener
            // Both controls lock during the save, which blocks a second PUT and any edits to text
            // already sent.
            save.isEnabled = false
            input.isEnabled = false
            scope.launch {
                try {
                    status.text = UiLocalizer.ui("Сохраняем…")
                    request(id, input.text.toString())
                    if (AuthSession.user?.id != userId) return@launch
                    dialog.dismiss()
                    onSaved()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    status.text = UiLocalizer.ui("Не удалось сохранить комментарий. Повторите отправку.")
                    // Re-enables both controls so the same text can be sent again.
                    input.isEnabled = true
                    save.isEnabled = true
                }
            }
        }
    }
}
