/*
 * Builds a Strava transfer summary card and a modal dialog for choosing which workouts and data to
 * send, and saves those choices per signed-in user in private SharedPreferences. card() shows the
 * summary and a button that calls show(). show() reads the current user's saved draft, fills the
 * radio buttons and checkboxes from it, and writes all six flags back only when Save is pressed.
 * Keys are prefixed with the user id, so several accounts on one device keep separate drafts.
 * Nothing here contacts Strava, and the connect button in the dialog is always disabled.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

// Локальный черновик настроек передачи в Strava: хранится по пользователю, в Strava ничего не отправляется.
object StravaTransferSettings {
    /**
     * The defaults here match the fallbacks that read() passes to getBoolean, so a user with
     * nothing saved gets the same flags as Draft().
     */
    data class Draft(
        val automatic: Boolean = false, val recorded: Boolean = true, val manual: Boolean = false,
        val files: Boolean = false, val route: Boolean = true, val heartRate: Boolean = true
    )
    private fun prefs(c: Context) = c.getSharedPreferences("strava_transfer_draft_v1", Context.MODE_PRIVATE)
    private fun read(c: Context, user: Long): Draft = prefs(c).let {
        /**
         * Keys take the form "<userId>:<field>", so user 42's route flag is "42:route". The save
         * handler writes these same strings, and any mismatch would mean saved values are never
         * read back.
         */
        val p = "$user:"
        Draft(it.getBoolean(p + "automatic", false), it.getBoolean(p + "recorded", true),
            it.getBoolean(p + "manual", false), it.getBoolean(p + "files", false),
            it.getBoolean(p + "route", true), it.getBoolean(p + "heartRate", true))
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5
     * = 28.
     */
    private fun dp(c: Context, n: Int) = (n * c.resources.displayMetrics.density + .5f).toInt()
    private fun label(c: Context, value: String, role: Float = 15f, bold: Boolean = false) = TextView(c).apply {
        text = UiLocalizer.text(c, value); setTextSize(role); includeFontPadding = false; setTextColor(c.getColor(R.color.brand_ink))
        // Bold text at 22 or 20 sp, which is used for titles, gets weight 700. Other bold text
        // gets 600, and regular text gets 400.
        AppTypography.applyTypeface(this, if (bold && role in listOf(22f, 20f)) 700 else if (bold) 600 else 400)
    }
    fun card(a: Activity): View = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        background = StandardUi.shape(a, a.getColor(R.color.brand_surface), 8, true)
        setPadding(dp(a, 10), dp(a, 12), dp(a, 10), dp(a, 10))
        addView(LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(a).apply { setImageResource(R.drawable.sync_upload_approved); scaleType = ImageView.ScaleType.FIT_CENTER },
                LinearLayout.LayoutParams(dp(a, 28), dp(a, 28)).apply { marginEnd = dp(a, 12) })
            addView(label(a, "Передача в Strava", 20f, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
        addView(label(a, "Не подключено", 14f, false).apply { setTextColor(a.getColor(R.color.brand_text_secondary)) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 6) })
        addView(label(a, "Настройте, какие тренировки и данные передавать в Strava.").apply { setTextColor(a.getColor(R.color.brand_text_secondary)) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 8) })
        addView(Button(a).apply {
            text = UiLocalizer.text(a,
                "Настроить передачу")
            StandardUi.outlinedButton(this)
            // show() returns without opening anything when no user is signed in, so this button
            // then does nothing.
            setOnClickListener { show(a) }
        }, LinearLayout.LayoutParams(-1, dp(a, 61)).apply { topMargin = dp(a, 8) })
    }
    fun show(a: Activity) {
        // The user id is captured once here. The save handler compares it with the session later,
        // so choices are never stored under a different account.
        val user = AuthSession.user ?: return
        val userId = user.id
        val saved = read(a, userId)
        val content = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 16), dp(a, 16), dp(a, 16), dp(a, 8))
        }
        content.addView(label(a, "Передача в Strava", 22f, true))
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Appends a view to the scrollable body with a top margin in dp. Checkboxes pass 0 so they
        // sit close together.
        fun section(view: View, margin: Int = 8) = body.addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, margin) })
        // Each checkbox adds itself to body as soon as it is created, so the order of check()
        // calls is the order on screen.
        fun check(s: String, ok: Boolean) = CheckBox(a).apply {
            text = UiLocalizer.text(a, s); setTextSize(15f); includeFontPadding = false
            AppTypography.applyTypeface(this, 400); setTextColor(a.getColor(R.color.brand_ink))
            setButtonTintList(ColorStateList.valueOf(a.getColor(
                R.color.brand_blue)))
            minimumHeight = dp(a, 48)
            isChecked = ok
            section(this, 0)
        }
        // Состояние подключения всегда «не подключено», кнопка подключения выключена.
        section(label(a, "Не подключено", 14f, true))
        section(label(a, "Подключение Strava пока недоступно. Можно заранее сохранить параметры передачи.", 12f).apply {
            setTextColor(a.getColor(R.color.brand_text_secondary)) })
        section(Button(a).apply { text = UiLocalizer.text(a, "Подключить Strava"); StandardUi.dialogActionButton(this, true); isEnabled = false })
        section(label(a, "Отправлять тренировки", 16f, true), 12)
        val modes = RadioGroup(a).apply { orientation = LinearLayout.VERTICAL }
        // RadioGroup tracks the checked child by view id, so each button gets a generated id for
        // the two choices to exclude each other. Each button joins the group before isChecked is
        // set.
        fun addMode(s: String, ok: Boolean) = RadioButton(a).apply { id = View.generateViewId(); text = UiLocalizer.text(a, s); setTextSize(15f); includeFontPadding = false; AppTypography.applyTypeface(this, 400); setTextColor(a.getColor(R.color.brand_ink)); minimumHeight = dp(a, 48); buttonTintList = ColorStateList.valueOf(a.getColor(R.color.brand_blue)); modes.addView(this, LinearLayout.LayoutParams(-1, -2)); isChecked = ok }
        // The two checked flags are complements, so exactly one mode starts selected. Only the
        // automatic button is kept, because its state alone is what gets saved.
        addMode("Вручную из карточки тренировки", !saved.automatic); val auto = addMode("Автоматически после завершения", saved.automatic); section(modes, 2)
        section(label(a, "Какие тренировки передавать", 16f, true), 12)
        val recorded = check("Записанные в SelfTrainee", saved.recorded); val manualEntered = check("Добавленные вручную", saved.manual); val imported = check("Импортированные из файла", saved.files)
        section(label(a, "Тренировки с часов и из Strava повторно не отправляются.", 12f).apply {
            setTextColor(a.getColor(R.color.brand_text_secondary)) })
        section(label(a, "Данные тренировки", 16f, true), 12)
        val route = check("Передавать маршрут", saved.route); val heartRate = check("Передавать пульс", saved.heartRate)
        section(label(a, "Защита от дублей", 16f, true), 12)
        section(label(a, "После подключения уже отправленные тренировки не будут отправляться повторно. Без интернета передача будет ожидать подключения.", 12f).apply {
            setTextColor(a.getColor(R.color.brand_text_secondary)) })
        // A height of 0 with weight 1 lets the ScrollView take whatever space is left between the
        // title and the action row once the content height is fixed below.
        content.addView(ScrollView(a).apply { isFillViewport = false; addView(body) },
            LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(a, 8) })
        val actions = LinearLayout(a).apply { gravity = Gravity.END }
        val cancelButton = Button(a).apply { text = UiLocalizer.text(a,
            "Отмена"); StandardUi.dialogActionButton(this, true) }
        val saveButton = Button(a).apply { text = UiLocalizer.text(a,
            "Сохранить"); StandardUi.dialogActionButton(this, false); isEnabled = !AuthSession.isReviewAccount }
        actions.addView(cancelButton, LinearLayout.LayoutParams(0, dp(a, 48), 1f))
        actions.addView(saveButton, LinearLayout.LayoutParams(0, dp(a, 48), 1f).apply { marginStart = dp(a, 8) })
        content.addView(actions, LinearLayout.LayoutParams(-1, dp(a, 48)).apply { topMargin = dp(a, 8) })
        val dialog = FitMeDialogBuilder(a, false).setView(content).create()
        cancelButton.setOnClickListener { dialog.dismiss() }
        saveButton.setOnClickListener {
            val current = AuthSession.user
            // If the session ended or switched to another account while the dialog was open,
            // nothing is written and the dialog stays open.
            if (current == null || current.id != userId) return@setOnClickListener
            if (AuthSession.isReviewAccount) return@setOnClickListener
            // All six flags go into one editor, so they are committed together. apply() writes
            // asynchronously, and the dialog closes immediately afterwards.
            prefs(a).edit()
                .putBoolean("$userId:automatic", auto.isChecked).putBoolean("$userId:recorded", recorded.isChecked)
                .putBoolean("$userId:manual", manualEntered.isChecked).putBoolean("$userId:files", imported.isChecked)
                .putBoolean("$userId:route", route.isChecked).putBoolean("$userId:heartRate", heartRate.isChecked)
                .apply()
            dialog.dismiss()
        }
        dialog.show()
        // Fixes the content height at 80% of the screen height, so a 2400 px display gives 1920
        // px. This bounds the weighted ScrollView, which then scrolls long content instead of
        // growing the dialog.
        content.layoutParams = content.layoutParams.apply { height = (a.resources.displayMetrics.heightPixels * 0.8f).toInt() }
    }
}
