/*
 * Builds three strength-program screens: a program detail opener, a dialog that starts a program
 * at a chosen level, and a full-screen constructor that requests a custom program. The start can
 * follow a weekly schedule or run sessions in order. describe fetches a variant and opens the
 * detail page, whose action calls choose. constructor, after a successful construct request, calls
 * describe with the new id and the chosen level. Each network call runs in scope.launch. On
 * failure it shows a message and re-enables the pressed button instead of propagating the
 * exception, and onChanged is threaded through every step.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.StrengthProgram
import ru.selmevo.healthconnectinspector.sync.StrengthProgramApiClient

internal object ProgramLibraryFlow {
    /**
     * Multiplies by the display density and truncates, so 48 at density 2.75 gives 132 pixels.
     */
    private fun Activity.dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Bold labels use weight 600 and regular ones 400, each with 8dp padding above and below.
     */
    private fun Activity.label(value: String, bold: Boolean = false) = TextView(this).apply { text = value; textSize = 15f; includeFontPadding = false; AppTypography.applyTypeface(this, if (bold) 600 else 400); setTextColor(getColor(R.color.brand_ink)); setPadding(0, dp(8), 0, dp(8)) }

    /**
     * The level defaults to 1. Any exception from the fetch or from opening the page becomes a
     * long toast, and the page's action hands the fetched variant to choose.
     */
    fun describe(activity: Activity, scope: CoroutineScope, id: Long, onChanged: () -> Unit, level: Int = 1) {
        scope.launch {
            try {
                val variant = StrengthProgramApiClient().detail(id, level)
                ProgramDetailPage.open(activity, variant) { choose(activity, scope, variant, onChanged) }
            } catch (_: Exception) {
                Toast.makeText(activity, "Не удалось загрузить программу. Повторите попытку.", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun choose(activity: Activity, scope: CoroutineScope, program: StrengthProgram, onChanged: () -> Unit) {
        val dialog = Dialog(activity)
        val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(12))
        }
        page.addView(activity.label("Приступить к тренировке", true).apply { textSize = 22f })

        // Choices come from the "level" field of each entry in variants, so with no variants the
        // program's own difficultyLevel is the only option.
        val levels = (0 until program.variants.length()).map { program.variants.getJSONObject(it).getInt("level") }.ifEmpty { listOf(program.difficultyLevel) }
        // Starts at difficultyLevel whether or not that value appears in levels.
        var selectedLevel = program.difficultyLevel
        val levelField = activity.label(levelLabel(selectedLevel)).apply {
            background = StandardUi.shape(activity, activity.getColor(R.color.brand_surface), 8, true)
            setPadding(activity.dp(12), 0, activity.dp(12), 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        page.addView(levelField, LinearLayout.LayoutParams(-1, activity.dp(48)))
        levelField.setOnClickListener {
            val levelOptions = levels.map { ProfileSettingDropdown.Option(it.toString(), levelLabel(it)) }
            // The current selection is passed as a lambda, so it is read when the dropdown opens;
            // picking a value updates the captured var and the field text.
            ProfileSettingDropdown.show(activity, levelField, levelOptions, { setOf(selectedLevel.toString()) }) { value, _ ->
                selectedLevel = value.toInt()
                levelField.text = levelLabel(selectedLevel) }
        }

        page.addView(activity.label("В календарь — выберите дни недели. Без расписания — проходите занятия по порядку; прогресс сохраняется."))
        val status = activity.label("").apply { visibility = View.GONE }
        page.addView(status)
        // Adds a localized button below everything added so far, 48dp tall with a 6dp top margin.
        // It passes the button to its handler so the handler can disable it.
        fun action(label: String, primary: Boolean = false, click: (TextView) -> Unit): TextView { val textView = TextView(activity).apply { text = UiLocalizer.ui(label); StandardUi.dialogActionButton(this, primary) }; page.addView(textView, LinearLayout.LayoutParams(-1, activity.dp(48)).apply { topMargin = activity.dp(6) }); textView.setOnClickListener { click(textView) }; return textView }
        action("Составить расписание") { button ->
            button.isEnabled = false
            // The button is disabled before the coroutine starts so a second tap cannot launch a
            // parallel request. A null plan means the policy dialog was dismissed, so the button
            // is re-enabled and nothing else happens.
            scope.launch { try { val plan = ProgramPlanPolicyDialog.choose(activity) ?: run { button.isEnabled = true; return@launch }
                    // The detail for selectedLevel is fetched before dismissing, so a failure
                    // leaves the dialog open with the message shown in status.
                    val detail = StrengthProgramApiClient().detail(program.id, selectedLevel); dialog.dismiss(); ProgramSchedulePage.open(activity, scope, detail, onChanged, plan) } catch (_: Exception) { status.visibility = View.VISIBLE; status.text = UiLocalizer.ui("Не удалось загрузить уровень."); button.isEnabled = true } }
        }
        // In read-only QA mode this only shows a notice and sends no request.
        action("Запускать без расписания") { button ->
            if (ProgramLibraryQa.readOnly(activity)) { status.visibility = View.VISIBLE; status.text = "QA: сохранение отключено." }
            else { button.isEnabled = false
                // startSequential returns an id and next(id) fetches the first session. Only after
                // both succeed does the dialog close, onChanged run and the workout open, and the
                // workout opens only when the activity is a MainActivity.
                scope.launch { try { val plan = ProgramPlanPolicyDialog.choose(activity) ?: run { button.isEnabled = true; return@launch }; val id = StrengthProgramApiClient().startSequential(program.id, selectedLevel, plan); val instance = StrengthProgramApiClient().next(id); dialog.dismiss(); onChanged(); (activity as? MainActivity)?.openProgramWorkout(instance) } catch (_: Exception) { status.visibility = View.VISIBLE; status.text = UiLocalizer.ui("Не удалось запустить. Проверьте соединение и повторите."); button.isEnabled = true } }
            }
        }
        // Cancel gets the primary style, and the two actions above it get the secondary style.
        action("Отмена", true) { dialog.dismiss() }
        dialog.setContentView(page)
        dialog.show()
        // Width is 350dp capped at the screen width minus 24dp. At density 2 on a 720-pixel
        // screen, that is min(700, 672) = 672 pixels. The layout is set after show, once the
        // window exists.
        dialog.window?.setLayout(activity.dp(350).coerceAtMost(activity.resources.displayMetrics.widthPixels - activity.dp(24)), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(StandardUi.dialogBackground(activity))
        dialog.window?.let(AppAppearance::install)
    }

    fun constructor(activity: Activity, scope: CoroutineScope, onChanged: () -> Unit) {
        // The app theme together with the MATCH_PARENT layout below makes this dialog full screen.
        val dialog = Dialog(activity, R.style.Theme_HealthConnectInspector)
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(activity.getColor(R.color.brand_header_surface)) }
        // Both header callbacks dismiss the dialog, and the second also opens the profile page
        // when the activity is a MainActivity.
        root.addView(ApprovedPageHeader(activity, "Конструктор тренировки", { dialog.dismiss() }, { dialog.dismiss(); (activity as? MainActivity)?.openProfilePage() }))
        val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(20)) }
        // A height of 0 with weight 1 lets the scroll area fill whatever space the header leaves.
        root.addView(ScrollView(activity).apply { setBackgroundColor(activity.getColor(R.color.brand_surface)); addView(page) }, LinearLayout.LayoutParams(-1, 0, 1f))
        // Shows loading text at first and is later reused as the validation and error line.
        val status = activity.label("Загружаем оборудование…")
        page.addView(status)
        dialog.setContentView(root)
        dialog.show()
        dialog.window?.setLayout(-1, -1)
        dialog.window?.let { window ->
            WindowCompat.setDecorFitsSystemWindows(window, false)
            AppAppearance.install(window)
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets -> val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(bars.left, bars.top, bars.right, bars.bottom); insets }
            ViewCompat.requestApplyInsets(root)
        }
        // Adds a multi-select summary field and mutates selected in place, and build later reads
        // those same sets.
        fun checks(options: JSONObject, kind: String, selected: MutableSet<String>) {
            // Rows whose code is "none" are never offered.
            val rows = options.getJSONArray(kind).let { array -> (0 until array.length()).map { array.getJSONObject(it) }.filter { it.getString("code") != "none" } }
            // Uses name_ru when the app language code is "ru" and name_en otherwise.
            fun label(row: JSONObject) = row.getString(if (AppLanguage.currentCode(activity) == "ru") "name_ru" else "name_en")
            val labels = rows.map { ProfileSettingDropdown.Option(it.getString("code"), label(it)) }
            val emptyLabel = if (kind == "equipment") "Без оборудования" else "Выберите группы мышц"
            val summary = activity.label(emptyLabel).apply {
                background = StandardUi.shape(activity, activity.getColor(R.color.brand_surface), 8, true)
                setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
                minHeight = activity.dp(48)
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
            }
            page.addView(summary, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
            summary.setOnClickListener {
                ProfileSettingDropdown.show(activity, summary, labels, { selected }, true) { value, done ->
                    if (value in selected) selected.remove(value) else selected.add(value)
                    // "full_body" excludes every other muscle group
                    if (kind == "muscles" && value == "full_body" && value in selected) {
                        // Selecting full_body while chest and back are selected leaves only
                        // full_body.
                        selected.clear(); selected.add(value)
                    } else if (kind == "muscles" && value != "full_body") {
                        // Toggling any other muscle drops full_body, so it never coexists with a
                        // specific group.
                        selected.remove("full_body")
                    }
                    // Any muscle change hides an earlier "choose a group" message.
                    if (kind == "muscles") { status.text = ""; status.visibility = View.GONE }
                    // The text follows option order, not tap order, and falls back to emptyLabel
                    // when nothing is selected.
                    val summaryText = labels.filter { it.key in selected }.joinToString(", ") { it.label }.ifBlank { emptyLabel }
                    summary.text = summaryText
                    done()
                }
            }
        }
        // Options load once. On failure status stays in place showing the error, and no fields are
        // built.
        scope.launch { try {
            val options = StrengthProgramApiClient().options()
            // Removed here and re-added after the muscle field, so messages appear just above the
            // build button.
            page.removeView(status)
            page.addView(activity.label("Доступное оборудование", true)); page.addView(activity.label("Без оборудования — оставьте список пустым."))
            // Linked sets keep tap order in the lists sent to construct.
            val equipment = linkedSetOf<String>(); val muscles = linkedSetOf<String>(); checks(options, "equipment", equipment)
            page.addView(activity.label("Уровень подготовки", true))
            // The constructor always starts at level 1 and offers only levels 1 to 3.
            var level = 1
            val levelField = activity.label(levelLabel(level)).apply {
                background = StandardUi.shape(activity, activity.getColor(R.color.brand_surface), 8, true)
                setPadding(activity.dp(12), 0, activity.dp(12), 0)
                gravity = Gravity.CENTER_VERTICAL
            }
            page.addView(levelField, LinearLayout.LayoutParams(-1, activity.dp(48)))
            levelField.setOnClickListener {
                val options = (1..3).map { ProfileSettingDropdown.Option(it.toString(), levelLabel(it)) }
                ProfileSettingDropdown.show(activity, levelField, options, { setOf(level.toString()) }) { value, _ ->
                    level = value.toInt()
                    levelField.text = levelLabel(level) }
            }
            page.addView(activity.label("Группы мышц", true)); checks(options, "muscles", muscles)
            status.text = ""; status.visibility = View.GONE
            page.addView(status)
            val build = TextView(activity).apply { text = UiLocalizer.ui("Составить тренировку"); textSize = 16.5f; StandardUi.button(this) }
            page.addView(build, LinearLayout.LayoutParams(-1, activity.dp(61)).apply { topMargin = activity.dp(12) })
            build.setOnClickListener {
                // Checks run in order: at least one muscle group, then QA read-only, and only then
                // the request.
                if (muscles.isEmpty()) { status.visibility = View.VISIBLE; status.text = UiLocalizer.ui("Выберите хотя бы одну группу мышц."); return@setOnClickListener }
                if (ProgramLibraryQa.readOnly(activity)) { status.visibility = View.VISIBLE; status.text = "QA: параметры проверены, сохранение отключено."; return@setOnClickListener }
                build.isEnabled = false
                // After construct returns an id, the dialog closes and describe opens that program
                // at the same level the user picked.
                scope.launch { try { val id = StrengthProgramApiClient().construct(equipment.toList(), level, muscles.toList()); dialog.dismiss(); describe(activity, scope, id, onChanged, level) } catch (_: Exception) { status.visibility = View.VISIBLE; status.text = UiLocalizer.ui("Не удалось подобрать упражнения. Проверьте выбранное оборудование и группы мышц."); build.isEnabled = true } }
            }
        } catch (_: Exception) { status.text = UiLocalizer.ui("Не удалось загрузить. Закройте страницу и повторите.") } }
    }
    /**
     * Any value other than 1 or 2, including 0 or 4, gets the third label.
     */
    private fun levelLabel(level: Int) = when (level) { 1 -> "Старт"; 2 -> "Развитие"; else -> "Продвинутый" }
}
