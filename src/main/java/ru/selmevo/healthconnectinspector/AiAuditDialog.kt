/*
 * Shows admins a full-screen, paged log of AI requests, for all users or for one user, with a form
 * for filtering it. show builds the views and keeps the paging state in local variables that
 * loadPage, the filter dialog and the dismiss listener all share. loadPage runs load on the IO
 * dispatcher and turns each returned row into a card that expands when tapped. A generation
 * counter drops results from loads that have been superseded, and a set of seen ids keeps a row
 * from being added twice. Applying or resetting filters clears this state and loads again from the
 * first page.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal object AiAuditDialog {
    /**
     * Builds no UI unless the session is an admin with a user. The user id is kept as ownerId so
     * that a page arriving after the session changed user is ignored.
     */
    fun show(activity: ComponentActivity, userId: Long? = null) {
        if (!AuthSession.isAdmin) return
        val ownerId = AuthSession.user?.id ?: return
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        // The cost note; a failed page load replaces it until a later load succeeds.
        val note = UiLocalizer.ui("Расчётная стоимость по токенам и тарифам. Скидки и кредиты не учтены. Неизвестная стоимость показана отдельно. Все даты и время — UTC.")
        val status = TextView(activity).apply {
            text = note
            textSize = 13f
        }
        content.addView(status)
        val filtersButton = Button(activity).apply {
            text = UiLocalizer.ui("Фильтры")
            StandardUi.outlinedButton(this)
        }
        content.addView(filtersButton)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        val loadMore = Button(activity).apply { text = UiLocalizer.ui("Загрузить запросы") }
        content.addView(loadMore)
        val dialog = FitMeDialogBuilder(activity)
            .setTitle(if (userId == null) UiLocalizer.ui("Журнал AI-запросов") else UiLocalizer.format(activity, "AI-запросы · #{0}", userId))
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton(UiLocalizer.ui("Закрыть"), null)
            .create()
        // Paging cursor. Null means the first page, sent without a before parameter. After each
        // page it takes the server's nextBefore value.
        var next: Long? = null
        // Job of the latest page load. Changing filters or closing the dialog cancels it.
        var loading: Job? = null
        // Bumped whenever results are reset, so stale page loads are ignored
        var generation = 0
        var activeFilters: Map<String, String> = emptyMap()
        // Row ids already shown, across all pages since the last reset. A row whose id is already
        // here is skipped.
        val seen = linkedSetOf<Long>()
        fun loadPage() {
            // Takes a snapshot of the generation, filters and cursor at launch, so the request and
            // the staleness check use the values from when the load began.
            val currentGeneration = generation
            val filters = activeFilters.toMap()
            val before = next
            // Disabling the button while a page loads keeps a second tap from starting a parallel
            // load with the same cursor.
            loadMore.isEnabled = false
            loadMore.text = UiLocalizer.ui("Загрузка…")
            loading = activity.lifecycleScope.launch {
                try {
                    val page = withContext(Dispatchers.IO) { load(userId, before, filters) }
                    // Drops the page if filters were reset or the dialog was closed meanwhile, or
                    // if the session changed user or lost admin rights. The list and the cursor
                    // are left as they were.
                    if (currentGeneration != generation || AuthSession.user?.id != ownerId || !AuthSession.isAdmin) return@launch
                    val rows = page.getJSONArray("requests")
                    for (index in 0 until rows.length()) {
                        val row = rows.getJSONObject(index)
                        if (!seen.add(row.getLong("id"))) continue
                        val card = LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(padding, padding / 2, padding, padding / 2)
                            background = StandardUi.shape(activity, activity.getColor(R.color.brand_surface), 10, true)
                        }
                        // A JSON null cost goes to the formatter as null, not as NaN or zero.
                        val cost = AiCostLabel.format(if (row.isNull("total_cost_usd")) null else row.optDouble("total_cost_usd"))
                        val summary = TextView(activity).apply {
                            // drop(11) keeps only the characters after the first eleven of
                            // started_at. A missing value becomes "—", which has fewer than eleven
                            // characters, so nothing is shown before "UTC".
                            text = "${purpose(row.stringOrDash("purpose"))} · $cost\n${row.stringOrDash("model")}\n${UiDateFormat.date(row.stringOrDash("started_at"))} ${row.stringOrDash("started_at").drop(11)} UTC · ${row.stringOrDash("status")}"
                            textSize = 14f
                            setTextColor(activity.getColor(R.color.brand_ink))
                            AppTypography.applyTypeface(this, 700)
                        }
                        card.addView(summary)
                        val detail = TextView(activity).apply {
                            text = buildString {
                                append(UiLocalizer.format(activity, "#{0} · пользователь {1}", row.stringOrDash("id"), row.stringOrDash("user_id"))).append('\n')
                                append(UiLocalizer.format(activity, "Источник вызова: {0}", row.stringOrDash("request_trigger"))).append('\n')
                                append(UiLocalizer.format(activity, "{0} · {1} · попытка {2} · {3} мс", row.stringOrDash("status"), row.stringOrDash("phase"), row.stringOrDash("attempt"), row.stringOrDash("duration_ms"))).append('\n')
                                append(UiLocalizer.format(activity, "Вход {0} · кэш {1} · запись кэша {2}", row.stringOrDash("input_tokens"), row.stringOrDash("cached_input_tokens"), row.stringOrDash("cache_write_tokens"))).append('\n')
                                append(UiLocalizer.format(activity, "Выход {0} (рассуждения {1}, входят в выход)", row.stringOrDash("output_tokens"), row.stringOrDash("reasoning_tokens"))).append('\n')
                                append(UiLocalizer.format(activity, "Стоимость: {0} · {1}", cost, row.stringOrDash("cost_status"))).append('\n')
                                // The legacy and stale notes are added only when the row carries
                                // those markers. optBoolean treats a missing stale field as false.
                                if (row.stringOrDash("source") == "legacy") append(UiLocalizer.ui("Историческая запись: отдельные попытки не сохранились")).append('\n')
                                if (row.optBoolean("stale")) append(UiLocalizer.ui("Нет финального результата — требуется сверка")).append('\n')
                                append(UiLocalizer.format(activity, "HTTP {0} · ошибка {1}", row.stringOrDash("http_status"), row.stringOrDash("error_code"))).append('\n')
                                append("Response: ${row.stringOrDash("provider_response_id")}\n")
                                append("Request: ${row.stringOrDash("provider_request_id")}\n")
                                append(UiLocalizer.format(activity, "Локальный ID: {0}", row.stringOrDash("request_key"))).append('\n')
                                append(UiLocalizer.format(activity, "Операция: {0}", row.stringOrDash("operation_key"))).append('\n')
                            }
                            textSize = 12f
                            setTextIsSelectable(true)
                            // Details start hidden. The card's click listener below switches them
                            // between GONE and VISIBLE.
                            visibility = View.GONE
                        }
                        card.addView(detail)
                        card.setOnClickListener {
                            detail.visibility = if (detail.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                        }
                        list.addView(card, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply { topMargin = padding / 2 })
                    }
                    // The empty-result message appears only for the first page. A later page with
                    // no rows just ends paging.
                    if (rows.length() == 0 && before == null) {
                        list.addView(TextView(activity).apply { text = UiLocalizer.ui("По выбранным фильтрам запросов нет") })
                    }
                    // A null nextBefore marks the last page and disables the button. Otherwise the
                    // next load asks for rows before that id.
                    next = if (page.isNull("nextBefore")) null else page.getLong("nextBefore")
                    loadMore.text = UiLocalizer.ui(if (next == null) "Все запросы загружены" else "Ещё 50 запросов")
                    loadMore.isEnabled = next != null
                    // Puts the cost note back after an earlier failed load replaced it.
                    status.text = note
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that the generic catch below does not treat a
                    // cancelled load as a failed one and reset the button.
                    throw error
                } catch (_: Exception) {
                    // Errors from a superseded load are ignored. Otherwise the cards already
                    // loaded stay, and the button retries with the same cursor.
                    if (currentGeneration == generation) {
                        loadMore.text = UiLocalizer.ui("Повторить загрузку")
                        loadMore.isEnabled = true
                        status.text = UiLocalizer.ui("Не удалось загрузить страницу. Ранее загруженные запросы сохранены. Стоимость расчётная, время UTC.")
                    }
                }
            }
        }
        loadMore.setOnClickListener { loadPage() }
        filtersButton.setOnClickListener {
            val fieldViews = linkedMapOf<String, EditText>()
            val form = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
            }
            listOf(
                "from" to "С даты (дд.мм.гггг)",
                "to" to "По дату (дд.мм.гггг)",
                "model" to "Модель: точный ID",
                "purpose" to "Назначение: API-код",
                "status" to "Статус",
                "cost_status" to "Статус стоимости",
            ).forEach { (key, label) ->
                form.addView(TextView(activity).apply { text = UiLocalizer.ui(label) })
                // Each field is capped at 120 characters.
                fieldViews[key] = EditText(activity).apply {
                    setSingleLine()
                    filters = arrayOf(InputFilter.LengthFilter(120))
                    background = activity.getDrawable(R.drawable.bg_input)
                    // Refills the form from the active filters. Stored dates are in ISO form, so
                    // they are shown again through UiDateFormat.date.
                    setText(activeFilters[key]?.let { if (key in listOf("from", "to")) UiDateFormat.date(it) else it } ?: "")
                }.also { form.addView(it) }
            }
            val filterDialog = FitMeDialogBuilder(activity)
                .setTitle(UiLocalizer.ui("Фильтры журнала · UTC"))
                .setView(ScrollView(activity).apply { addView(form) })
                .setNegativeButton(UiLocalizer.ui("Отмена"), null)
                .setNeutralButton(UiLocalizer.ui("Сбросить"), null)
                .setPositiveButton(UiLocalizer.ui("Применить"), null)
                .create()
            // Resets paging for a new filter set. It cancels the running load, bumps the
            // generation, clears the cursor, the seen ids and the cards, then starts a fresh first
            // page.
            fun applyFilters(values: Map<String, String>) {
                loading?.cancel()
                generation += 1
                activeFilters = values
                next = null
                seen.clear()
                list.removeAllViews()
                // Turns the button back on in case a load had disabled it before being cancelled.
                loadMore.isEnabled = true
                filterDialog.dismiss()
                loadMore.performClick()
            }
            filterDialog.show()
            // The buttons are looked up after show(). Their listeners are replaced here, so the
            // dialog closes only through applyFilters and stays open when validation fails.
            filterDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { applyFilters(emptyMap()) }
            filterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Blank fields are dropped, so they add no query parameter.
                val values = fieldViews.mapValues { it.value.text.toString().trim() }
                    .filterValues { it.isNotEmpty() }.toMutableMap()
                // Turns a dd.MM.uuuu entry into ISO form via LocalDate.toString. A bad entry marks
                // its field with an error and gives null.
                fun parseDate(key: String): String? {
                    val value = values[key] ?: return null
                    return runCatching {
                        // STRICT resolving rejects dates that do not exist, such as day 31 in a
                        // 30-day month, rather than moving them into the next month.
                        LocalDate.parse(value, DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT))
                    }.getOrNull()?.toString() ?: run {
                        fieldViews.getValue(key).error = UiLocalizer.ui("Дата в формате дд.мм.гггг")
                        null
                    }
                }
                // Only a filled date field is parsed. A failed parse leaves the filter dialog open
                // and applies nothing.
                values["from"]?.let { values["from"] = parseDate("from") ?: return@setOnClickListener }
                values["to"]?.let { values["to"] = parseDate("to") ?: return@setOnClickListener }
                val from = values["from"]
                val to = values["to"]
                // Both dates are now in the same fixed-width ISO form, so comparing the strings
                // orders them as dates.
                if (from != null && to != null && from > to) {
                    fieldViews.getValue("to").error = UiLocalizer.ui("Конец периода раньше начала")
                    return@setOnClickListener
                }
                applyFilters(values)
            }
        }
        // Bumping the generation makes any page or error still in flight after closing do nothing
        // to the views.
        dialog.setOnDismissListener {
            generation += 1
            loading?.cancel()
        }
        dialog.show()
        // The window is stretched to full screen after show().
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loadMore.performClick()
    }

    /**
     * Fetches one page of up to 50 requests, newest first according to the before cursor, and
     * returns the parsed JSON body. It throws when not admin, on a non-2xx status, on I/O errors
     * and on JSON that is not an object. loadPage turns any of these into its retry state.
     */
    private fun load(userId: Long?, before: Long?, filters: Map<String, String>): JSONObject {
        check(AuthSession.isAdmin)
        val token = AppConfig.API_TOKEN
        val query = buildString {
            append("?limit=50")
            if (userId != null) append("&user_id=$userId")
            if (before != null) append("&before=$before")
            // Only the values are URL-encoded. The keys come from the fixed set in the filter
            // form.
            filters.forEach { (key, value) ->
                append("&$key=${URLEncoder.encode(value, "UTF-8")}")
            }
        }
        val connection = URL("${AppConfig.API_BASE_URL}/api/v1/admin/ai-requests$query")
            .openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            // On a non-2xx status it throws IllegalStateException before reading the body. The
            // connection is still closed in finally.
            check(connection.responseCode in 200..299) { "Журнал недоступен" }
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Maps purpose codes to display labels, and some codes share a label. An unknown code, or the
     * dash placeholder, is shown unchanged.
     */
    private fun purpose(code: String): String = UiLocalizer.ui(
        when (code) {
            "diet_analysis" -> "Анализ диеты"
            "workout_analysis" -> "Анализ тренировки"
            "daily_summary" -> "Оценка состояния"
            "daily_health_summary" -> "Оценка состояния"
            "manual_activity_interpretation" -> "Разбор активности"
            "manual_activity_load" -> "Разбор активности"
            "training_plan" -> "Создание плана"
            "training_plan_recalculation" -> "Пересчёт плана"
            "birthday_greeting" -> "Поздравление"
            "food_text" -> "Оценка еды по описанию"
            "food_photo" -> "Распознавание еды по фото"
            "food_whole_photo" -> "Разбор всего фото на блюда"
            else -> code
        }
    )

    /**
     * org.json's isNull is true for both a missing key and JSON null, so either case becomes "—".
     */
    private fun JSONObject.stringOrDash(name: String): String =
        if (isNull(name)) "—" else optString(name, "—")
}
