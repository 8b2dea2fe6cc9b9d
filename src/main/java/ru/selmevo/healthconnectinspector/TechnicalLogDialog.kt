/*
 * Shows an admin-only dialog that fetches technical events from the server's admin endpoint and
 * lists them page by page. The filter fields, the spinners and a shared state of filters, paging
 * cursor, seen ids and current job feed one local load routine. Load builds a query, fetches JSON
 * on the IO dispatcher, then adds rows on the main thread. The Show button resets the state before
 * loading, while Load more keeps it and continues from the cursor. The dialog opens with one
 * automatic Show click, so the first page carries no filters.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Компактный журнал серверных и Android-событий для администратора. */
object TechnicalLogDialog {
    /**
     * Returns without showing anything unless the session is admin and has a user id.
     */
    fun show(activity: ComponentActivity) {
        if (!AuthSession.isAdmin) return
        // Captured here so a response that arrives after the signed-in user changes can be dropped
        // at the check after the fetch.
        val ownerId = AuthSession.user?.id ?: return
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8))
        }
        root.addView(activity.label(UiLocalizer.ui("Ошибки приложения, запросов и синхронизации за 30 дней. Время — местное. События с телефонов поступают после восстановления сети и обновления приложения.")))

        // Each field is added to root as soon as it is created, so the order of these calls sets
        // the layout order.
        fun edit(hint: String) = EditText(activity).apply { this.hint = hint; textSize = 15f; AppTypography.applyTypeface(this, 400) }.also(root::addView)
        val user = edit(UiLocalizer.ui("ID пользователя (все, если пусто)")).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val request = edit(UiLocalizer.ui("ID запроса (необязательно)")).apply { setSingleLine(true) }
        // Item order must match the value lists in the Show handler, which map spinner positions
        // to query values.
        val severity = activity.spinner(listOf("Все события", "Ошибки", "Предупреждения", "Сбои приложения", "Информация"))
        val origin = activity.spinner(listOf("Все источники", "Сервер", "Android"))
        root.addView(severity); root.addView(origin)
        val show = Button(activity).apply { text = UiLocalizer.ui("Показать"); StandardUi.dialogActionButton(this, true) }
        root.addView(show, LinearLayout.LayoutParams(-1, activity.dp(48)))
        val status = activity.label("")
        root.addView(status)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        val more = Button(activity).apply { text = UiLocalizer.ui("Загрузить ещё"); StandardUi.dialogActionButton(this, true) }
        root.addView(more, LinearLayout.LayoutParams(-1, activity.dp(48)))

        val dialog = FitMeDialogBuilder(activity).setTitle(UiLocalizer.ui("Журнал ошибок")).setView(ScrollView(activity).apply { addView(root) }).create()
        // Filters, the before cursor, the seen ids and the running job are shared by load and both
        // button handlers.
        var filters = emptyMap<String, String>()
        var before: Long? = null
        val seen = linkedSetOf<Long>()
        var loading: Job? = null

        // Cancels any running request first, so only the latest load can add rows; the finally
        // block re-enables both buttons.
        fun load() {
            loading?.cancel()
            more.isEnabled = false
            show.isEnabled = false
            status.text = UiLocalizer.ui("Загрузка…")
            // Works on a copy, so the cursor never enters the saved filters; for example
            // {severity=error} with before 1234 becomes severity=error&before=1234.
            val query = filters.toMutableMap().apply { before?.let { put("before", it.toString()) } }
            loading = activity.lifecycleScope.launch {
                try {
                    val response = withContext(Dispatchers.IO) {
                        // Only the values are URL-encoded; the keys are fixed ASCII names set in
                        // the Show handler.
                        val queryString = query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                        val connection = URL("${AppConfig.API_BASE_URL}/api/v1/admin/technical-events?$queryString").openConnection() as HttpURLConnection
                        try {
                            connection.apply {
                                connectTimeout = 15_000; readTimeout = 15_000; ApiClientVersion.apply(this)
                                setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
                            }
                            val code = connection.responseCode
                            // A non-2xx status becomes an ApiFailure, which the catch below turns
                            // into the status text.
                            if (code !in 200..299) throw ApiFailure.from(connection, code)
                            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                        } finally { connection.disconnect() }
                    }
                    // Rows are not added if the dialog has closed, another user has signed in, or
                    // admin rights are gone.
                    if (!dialog.isShowing || AuthSession.user?.id != ownerId || !AuthSession.isAdmin) return@launch
                    val events = response.getJSONArray("events")
                    for (i in 0 until events.length()) {
                        val item = events.getJSONObject(i)
                        // Skips ids already listed, so overlapping pages add no duplicates and
                        // seen.size counts distinct events.
                        if (!seen.add(item.getLong("id"))) continue
                        // The server time is read as UTC and shown in the device zone, so 12:00:00
                        // displays as 15:00 at UTC+3; a missing or malformed value shows "—".
                        val occurredAt = runCatching {
                            LocalDateTime.parse(item.getString("occurred_at"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                                .atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
                        }.getOrDefault("—")
                        // A JSON null http_status shows as "—" rather than the text optString
                        // would return.
                        val httpStatus = if (!item.isNull("http_status")) item.optString("http_status") else "—"; val owner = item.optString("user_id", "—"); val sourceText = item.optString("origin"); val severityText = item.optString("severity"); val operation = item.optString("operation"); val path = item.optString("path")
                        val row = LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL; setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10))
                            background = StandardUi.shape(activity, activity.getColor(R.color.brand_surface), 10, true)
                            addView(activity.label("$occurredAt · uid $owner\n$sourceText · $severityText · $operation\n$path · HTTP $httpStatus"))
                            // Details start hidden and become selectable text once shown, so the
                            // request id and stack can be copied.
                            val details = activity.label("${item.optString("error_type")} · ${if (item.isNull("error_code")) "" else item.optString("error_code")}\nRequest: ${item.optString("request_id")}\nVersion: ${item.optInt("version_code")}\n${item.optString("stack")}").apply { setTextIsSelectable(true); visibility = LinearLayout.GONE }
                            addView(details)
                            // Tapping the row toggles the details between GONE and VISIBLE.
                            setOnClickListener { details.visibility = if (details.visibility == LinearLayout.GONE) LinearLayout.VISIBLE else LinearLayout.GONE }
                        }
                        list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(10) })
                    }
                    // nextBefore is the cursor for the next page; null means no more pages, so
                    // Load more is hidden.
                    before = if (response.isNull("nextBefore")) null else response.getLong("nextBefore")
                    more.visibility = if (before == null) LinearLayout.GONE else LinearLayout.VISIBLE
                    status.text = if (seen.isEmpty()) UiLocalizer.ui("Событий по этим условиям нет") else UiLocalizer.ui("Показано событий: ") + seen.size
                } catch (error: Exception) {
                    // Cancellation is rethrown so that a cancelled load ends quietly instead of
                    // showing an error message.
                    if (error is CancellationException) throw error
                    status.text = UserErrors.message(error, "admin.technical-log")
                } finally { more.isEnabled = true; show.isEnabled = true }
            }
        }

        // Checks the inputs before any state changes: the user id must parse as a Long and the
        // request id must be exactly 32 lowercase hex characters.
        show.setOnClickListener {
            val userText = user.text.toString().trim(); val requestText = request.text.toString().trim()
            if (userText.isNotEmpty() && userText.toLongOrNull() == null) { user.error = UiLocalizer.ui("Введите ID пользователя"); return@setOnClickListener }
            if (requestText.isNotEmpty() && !requestText.matches(Regex("[a-f0-9]{32}"))) { request.error = UiLocalizer.ui("Неверный ID запроса"); return@setOnClickListener }
            filters = buildMap {
                if (userText.isNotEmpty()) put("user_id", userText)
                if (requestText.isNotEmpty()) put("request_id", requestText)
                // Position 0 maps to an empty string, which adds no severity filter; position 1
                // sends severity=error.
                listOf("", "error", "warning", "fatal", "info")[severity.selectedItemPosition].takeIf(String::isNotEmpty)?.let { put("severity", it) }
                listOf("", "server", "android")[origin.selectedItemPosition].takeIf(String::isNotEmpty)?.let { put("origin", it) }
            }
            // A new search clears the cursor, the seen ids and the rows, so results from earlier
            // filters never mix in.
            before = null; seen.clear(); list.removeAllViews(); load()
        }
        // Keeps the current filters and cursor to append the next page.
        more.setOnClickListener { load() }
        // Stops an in-flight request when the dialog closes.
        dialog.setOnDismissListener { loading?.cancel() }
        dialog.show()
        // Runs the first load with the empty default filters once the dialog is visible.
        show.performClick()
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 16 dp gives 44.0 + 0.5, which truncates to 44.
     */
    private fun ComponentActivity.dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    private fun ComponentActivity.label(text: String) = TextView(this).apply { this.text = text; textSize = 15f; setTextColor(getColor(R.color.brand_ink)); AppTypography.applyTypeface(this, 400) }
    /**
     * Gives spinner rows the 15sp text and typeface used elsewhere, plus a 48 dp minimum height.
     */
    private fun View.style(activity: ComponentActivity): View {
        if (this is TextView) { textSize = 15f; AppTypography.applyTypeface(this, 400) }
        minimumHeight = activity.dp(48)
        return this
    }
    private fun ComponentActivity.spinner(values: List<String>) = Spinner(this).apply {
        // Only the shown labels are translated; positions stay the same, so the index mapping in
        // the Show handler still holds.
        val translated = values.map { UiLocalizer.ui(it) }
        adapter = object : ArrayAdapter<String>(this@spinner, android.R.layout.simple_spinner_dropdown_item, translated) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                super.getView(position, convertView, parent).style(this@spinner)
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
                super.getDropDownView(position, convertView, parent).style(this@spinner)
        }
    }
}
