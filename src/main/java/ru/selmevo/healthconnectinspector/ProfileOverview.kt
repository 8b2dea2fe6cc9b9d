/*
 * Builds the profile and settings dialog for the signed-in user and wires each control to
 * callbacks that the caller supplies. `create` assembles a scrollable column in a fixed order: a
 * personal-data card, nutrition and app rows, the weather mode with its city field, navigation
 * rows, then the logout and delete actions. Dropdown rows go through `choice`, which shows a
 * dropdown and hands the picked key to a save callback. All saves share one busy flag, so only one
 * runs at a time. Each row's label refresher is kept in a list, and a city save reruns all of
 * them.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.BidiFormatter
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.Period

/** Profile and settings dialog. */
object ProfileOverview {
    /**
     * Returns the dialog without showing it. `saveSetting` gets a setting key, a value and a
     * completion callback that takes a success flag. The profile card and the admin row dismiss
     * the dialog before calling `edit` or `admin`. `logout` and `delete` get the dialog itself and
     * decide whether to dismiss it.
     */
    fun create(
        activity: Activity,
        edit: (String) -> Unit,
        logout: (AlertDialog) -> Unit,
        delete: (AlertDialog) -> Unit,
        admin: () -> Unit,
        saveSetting: (String, String, (Boolean) -> Unit) -> Unit
    ): AlertDialog {
        // A signed-in user is a precondition; if `AuthSession.user` is null, this throws before
        // any view is built.
        val user = requireNotNull(AuthSession.user)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 10), dp(activity, 8), dp(activity, 10), dp(activity, 16))
        }
        val scroll = ScrollView(activity).apply { addView(root) }
        val dialogRoot = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The header's close action below refers to this dialog, so the dialog has to exist before
        // the header is added to its root.
        val dialog = FitMeDialogBuilder(activity, false)
            .setView(dialogRoot)
            .create()
        dialogRoot.addView(ApprovedPageHeader(activity, "Профиль и настройки", { dialog.dismiss() }))
        // Height 0 with weight 1 lets the scroll area take whatever height the header leaves free.
        dialogRoot.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        val cityInput = EditText(activity)
        // Shared lock: only one setting is saved at a time.
        var busy = false
        // Collects the `refresh` function of every dropdown row so that `saveCity` can update all
        // the shown values after the city changes.
        val pickers = mutableListOf<() -> Unit>()
        // An unparsable birth date is caught and becomes null, so the age is left out of the
        // summary instead of failing the dialog.
        val age = user.birthDate?.let {
            runCatching { Period.between(LocalDate.parse(it), LocalDate.now()).years }.getOrNull()
        }

        val personCard = FrameLayout(activity).apply {
            minimumHeight = dp(activity, 80)
            background = StandardUi.shape(activity, Color.WHITE, 8, true)
            foreground = StandardUi.shape(activity, Color.TRANSPARENT, 8, true)
            clipToOutline = true
        }
        // The scene image sits at the end of the card, and the gradient overlay added next covers
        // it.
        personCard.addView(
            icon(activity, R.drawable.profile_scene_approved),
            FrameLayout.LayoutParams(dp(activity, 145), dp(activity, 78), Gravity.END or Gravity.CENTER_VERTICAL)
                .apply { marginEnd = dp(activity, 1) }
        )
        personCard.addView(
            View(activity).apply {
                // Two opaque white stops followed by fading white keep the left part, where the
                // text sits, solid, then let the image show through toward the end.
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(Color.WHITE, Color.WHITE, 0xDFFFFFFF.toInt(), 0x00FFFFFF)
                )
            },
            FrameLayout.LayoutParams(-1, -1)
        )
        personCard.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(activity, 10), dp(activity, 12), dp(activity, 8), dp(activity, 12))
            addView(icon(activity, R.drawable.profile_person_approved), LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)).apply { marginEnd = dp(activity, 10) })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(activity, UiLocalizer.ui("Личные данные"), 16f, 700))
                val bidi = BidiFormatter.getInstance(AppLanguage.isRtl(activity))
                // Only the known values are joined with " · ". If age, height and weight are all
                // missing, the subtitle is empty. Weight is rounded to one decimal and trailing
                // zeros are removed: 72.25 becomes "72.3", while 70.0 becomes 7E+1 after stripping
                // and `toPlainString` prints it as "70".
                addView(label(activity, listOfNotNull(
                    age?.let { "$it ${tr(activity, "лет")}" },
                    user.heightCm?.let { "${it.toInt()} ${tr(activity, "см")}" },
                    user.weightKg?.let {
                        "${BigDecimal.valueOf(it).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()} ${tr(activity, "кг")}"
                    }
                ).joinToString(" · ") { bidi.unicodeWrap(it) }, 12f, secondary = true))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            isClickable = true
            isFocusable = true
            // The dialog closes before `edit` runs, so the editor does not open on top of a stale
            // profile summary.
            setOnClickListener {
                dialog.dismiss()
                edit("personal")
            }
        }, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL))
        root.add(activity, personCard, top = 0)

        // A local helper, because every section header uses the same icon size and the same 12 dp
        // top gap.
        fun section(title: String, iconRes: Int) {
            root.add(activity, LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icon(activity, iconRes), LinearLayout.LayoutParams(dp(activity, 26), dp(activity, 26)).apply { marginEnd = dp(activity, 8) })
                addView(label(activity, title, 20f, 700), LinearLayout.LayoutParams(0, -2, 1f))
            }, top = 12)
        }

        section("Питание", R.drawable.profile_meal_approved)
        val nutrition = group(activity)
        // `selectedKeys` reads `AuthSession.user` each time it is called, not the `user` captured
        // above, so the label and the dropdown show the value after a save.
        choice(
            activity, pickers, { busy }, { busy = it }, nutrition, "Цель питания", R.drawable.profile_goal_approved,
            options(activity, "lose" to "Похудение", "maintain" to "Поддержание формы", "gain" to "Набор массы"),
            { setOf(AuthSession.user?.nutritionGoal.orEmpty()) },
            onPick = { value, done -> saveSetting("nutrition", value, done) }
        )
        choice(
            activity, pickers, { busy }, { busy = it }, nutrition, "Тип питания", R.drawable.profile_leaf_approved,
            options(
                activity,
                "omnivore" to "Всеядное", "flexitarian" to "Флекситарианство",
                "pescatarian" to "Пескетарианство", "vegetarian" to "Вегетарианство", "vegan" to "Веганство"
            ),
            { setOf(AuthSession.user?.dietType.orEmpty()) },
            onPick = { value, done -> saveSetting("diet", value, done) }
        )
        val recipePrefs = tr(activity, "Время, продукты, ограничения")
        // The trailing empty lambda means nothing here reacts when the recipe preference screen
        // finishes.
        row(activity, nutrition, "Подбор блюд", recipePrefs, R.drawable.profile_bowl_approved) {
            RecipeConvenience.show(activity, user.id) {}
        }
        root.add(activity, nutrition, top = 6)

        section("Приложение", R.drawable.profile_settings_approved)
        val application = group(activity)
        choice(
            activity, pickers, { busy }, { busy = it }, application, "Язык", R.drawable.profile_language_approved,
            AppLanguage.choices.map { ProfileSettingDropdown.Option(it.code, it.nativeName) },
            { setOf(AppLanguage.currentCode(activity)) },
            onPick = { code, done -> saveSetting("language", code, done) }
        )
        // Appearance is stored locally and `done(true)` is called at once, so the row never stays
        // in its dimmed saving state.
        choice(
            activity, pickers, { busy }, { busy = it }, application, "Оформление", R.drawable.profile_palette_approved,
            options(activity, "system" to "Как на телефоне", "light" to "Светлая", "dark" to "Тёмная"),
            { setOf(AppAppearance.mode(activity)) },
            onPick = { mode, done ->
                AppAppearance.save(activity, mode)
                done(true)
            }
        )
        row(activity, application, "Голос тренировки", tr(activity, "Выбрать и прослушать"), R.drawable.profile_voice_approved) {
            WorkoutVoiceSettings.show(activity)
        }
        // The picked API value is mapped back to its enum with `first`, which throws if no choice
        // matches. The keys come from that same list, so a match is expected.
        choice(
            activity, pickers, { busy }, { busy = it }, application, "Стиль AI-анализа", R.drawable.profile_ai_approved,
            AnalysisTone.choices.map {
                ProfileSettingDropdown.Option(it.apiValue, it.localizedName(AppLanguage.currentCode(activity)))
            },
            { setOf(AnalysisTone.current(activity).apiValue) },
            onPick = { value, done ->
                AnalysisTone.save(activity, AnalysisTone.choices.first { it.apiValue == value })
                done(true)
            }
        )
        root.add(activity, application, top = 6)

        section("Погода", R.drawable.profile_weather_approved)
        val weather = group(activity)
        // A mutable local that is read by the weather callback and the city field listeners. It
        // tracks whether the city field is meant to be visible right now.
        var showCityInput = user.weatherMode == "city"
        cityInput.apply {
            hint = tr(activity, "Например: Самара")
            setText(user.weatherCity)
            textSize = 15f
            AppTypography.applyTypeface(this, 400)
            background = StandardUi.shape(activity, Color.WHITE, 6, true)
            setTextColor(activity.getColor(R.color.brand_ink))
            setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 8))
            minimumHeight = dp(activity, 48)
            setSingleLine(true)
            imeOptions = EditorInfo.IME_ACTION_DONE
            visibility = if (showCityInput) View.VISIBLE else View.GONE
        }
        val weatherMenuOptions = options(
            activity,
            "off" to "Не использовать погоду",
            "gps" to "Определять по GPS",
            "city" to "Выбрать город"
        )
        val weatherSelected = { setOf(AuthSession.user?.weatherMode.orEmpty()) }
        // Handles a weather-mode pick. It shows or hides the city field first. Then it either
        // finishes with no save (same mode that is not city), asks for a city (city picked with an
        // empty field), or saves.
        fun weatherChoice(value: String, done: (Boolean) -> Unit) {
            showCityInput = value == "city"
            cityInput.visibility = if (showCityInput) View.VISIBLE else View.GONE
            val saved = AuthSession.user
            // Re-picking "city" is not short-circuited. `forceSave` lets it through so the typed
            // city can be saved again.
            if (value == saved?.weatherMode && value != "city") {
                cityInput.clearFocus()
                done(true)
                return
            }
            // A blank city is never saved. The field gets focus, and `done(false)` releases the
            // busy flag without updating the label.
            if (showCityInput && cityInput.text.toString().trim().isBlank()) {
                cityInput.requestFocus()
                // After 250 ms the keyboard is requested again, but only if the dialog is still
                // open and city mode is still showing, because the user may have picked another
                // option or closed the dialog in that time.
                cityInput.postDelayed({
                    if (dialog.isShowing && showCityInput && cityInput.visibility == View.VISIBLE) {
                        cityInput.requestFocus()
                        activity.getSystemService(InputMethodManager::class.java).showSoftInput(cityInput, InputMethodManager.SHOW_IMPLICIT)
                    }
                }, 250)
                done(false)
                return
            }
            // In city mode the trimmed city is sent under "weatherCity" rather than the mode key.
            // For example, picking city with " Самара " in the field sends ("weatherCity",
            // "Самара").
            saveSetting(
                if (showCityInput) "weatherCity" else "weatherMode",
                if (showCityInput) cityInput.text.toString().trim() else value
            ) { changed ->
                val current = AuthSession.user
                // Visibility is taken again from the stored user after the call, so on failure the
                // field goes back to whatever mode is saved.
                showCityInput = current?.weatherMode == "city"
                cityInput.visibility = if (showCityInput) View.VISIBLE else View.GONE
                done(changed)
            }
        }
        // `forceSave = true` turns off the check in `choice` that drops a pick of the option
        // already selected.
        choice(
            activity, pickers, { busy }, { busy = it }, weather, "Для рекомендаций", R.drawable.profile_weather_approved,
            weatherMenuOptions, weatherSelected, forceSave = true, onPick = ::weatherChoice
        )
        root.add(activity, weather, top = 6)
        root.add(activity, cityInput, top = 6)
        // Pressing Done saves the city and hides the keyboard. Returning true consumes the action,
        // and any other editor action is passed on.
        cityInput.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) {
                saveCity(cityInput, showCityInput, { busy }, { busy = it }, saveSetting, activity, pickers)
                activity.getSystemService(InputMethodManager::class.java)
                    .hideSoftInputFromWindow(cityInput.windowToken, 0)
                true
            } else false
        }
        // Leaving the field while it is shown also saves, so typing a city and then tapping
        // elsewhere is enough.
        cityInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && showCityInput) {
                saveCity(cityInput, showCityInput, { busy }, { busy = it }, saveSetting, activity, pickers)
            }
        }

        root.add(activity, group(activity).apply {
            row(activity, this, "Каталог упражнений", "", R.drawable.profile_exercise_approved) {
                ExerciseGuide.showLibrary(activity)
            }
        })

        // The admin row is added only for admins, and it dismisses the profile dialog before
        // opening the admin screen.
        if (AuthSession.isAdmin) {
            root.add(activity, group(activity).apply {
                row(activity, this, "Администрирование · AI-запросы", "", R.drawable.admin_badge_approved) {
                    dialog.dismiss()
                    admin()
                }
            })
        }

        fun dp3(value: Int) = dp(activity, value)
        val logoutButton = TextView(activity).apply {
            text = tr(activity, "Выйти из аккаунта")
            StandardUi.dialogActionButton(this, true)
            // The bounds are set by hand because `setCompoundDrawables`, unlike the
            // intrinsic-bounds variant, uses the bounds the drawable already has.
            setCompoundDrawables(activity.getDrawable(R.drawable.profile_logout_approved)!!.apply {
                setBounds(0, 0, dp3(22), dp3(22))
            }, null, null, null)
            compoundDrawableTintList = null
            compoundDrawablePadding = dp3(8)
            isClickable = true
            isFocusable = true
            // Keep the icon and caption centered together.
            addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
                val sidePadding = ((view.width - paint.measureText(text.toString()) - dp3(30)) / 2)
                    .toInt()
                    .coerceAtLeast(dp3(12))
                // The 30 dp allows for the 22 dp icon plus its 8 dp gap. At a width of 300 px,
                // text of 150 px and 60 px for 30 dp, each side gets (300 − 150 − 60) / 2 = 45 px.
                // The equality check stops `setPadding` from starting another layout pass when
                // nothing has changed.
                if (paddingLeft != sidePadding) setPadding(sidePadding, 0, sidePadding, 0)
            }
            setOnClickListener { logout(dialog) }
        }
        root.add(activity, logoutButton, top = 10)
        // The delete link gets a 48 dp minimum height so the small 12 sp text still has a
        // full-size touch target.
        root.add(activity, label(activity, UiLocalizer.ui("Удалить аккаунт и все данные"), 12f).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp3(48)
            setTextColor(activity.getColor(R.color.brand_danger))
            setOnClickListener { delete(dialog) }
        }, top = 0)
        return dialog
    }

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel: 10 dp at density 2.75 gives 27.5
     * + 0.5 = 28.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Each child spans the full width and wraps its height. The top margin is given in dp and
     * defaults to 8.
     */
    private fun LinearLayout.add(activity: Activity, view: View, top: Int = 8) {
        addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(activity, top) })
    }

    private fun group(activity: Activity) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = StandardUi.shape(activity, Color.WHITE, 8, true)
    }

    /**
     * All visible strings go through `UiLocalizer`, keyed by their Russian source text.
     */
    private fun tr(activity: Activity, value: String) = UiLocalizer.text(activity, value)

    /**
     * `value` is translated here, so callers pass source text. Weight 700 is used for headings and
     * 400 for body text.
     */
    private fun label(
        activity: Activity,
        value: String,
        size: Float = 15f,
        weight: Int = 400,
        secondary: Boolean = false
    ) = TextView(activity).apply {
        text = tr(activity, value)
        textSize = size
        includeFontPadding = false
        gravity = Gravity.START
        AppTypography.applyTypeface(this, weight)
        setTextColor(activity.getColor(if (secondary) R.color.brand_text_secondary else R.color.brand_ink))
    }

    private fun icon(activity: Activity, resource: Int) = ImageView(activity).apply {
        setImageResource(resource)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * A divider is added only once the group already has a child, so the first row has no line
     * above it.
     */
    private fun Activity.divider(parent: LinearLayout) {
        if (parent.childCount > 0) {
            parent.addView(
                View(this).apply { setBackgroundColor(getColor(R.color.brand_border)) },
                LinearLayout.LayoutParams(-1, dp(this, 1))
            )
        }
    }

    /**
     * A navigation row: icon, title, an optional right-aligned subtitle (skipped when blank) and a
     * chevron. Tapping it runs `click`.
     */
    private fun row(
        activity: Activity,
        parent: LinearLayout,
        title: String,
        subtitle: String,
        resource: Int,
        click: () -> Unit
    ) {
        activity.divider(parent)
        parent.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(activity, 48)
            setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 8), dp(activity, 6))
            addView(icon(activity, resource), LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 24)).apply { marginEnd = dp(activity, 10) })
            addView(label(activity, title), LinearLayout.LayoutParams(0, -2, 1f))
            if (subtitle.isNotBlank()) addView(label(activity, subtitle, 12f, secondary = true).apply {
                gravity = Gravity.END
            }, LinearLayout.LayoutParams(0, -2, 0.95f).apply { marginStart = dp(activity, 6); marginEnd = dp(activity, 8) })
            addView(icon(activity, R.drawable.profile_chevron_approved), LinearLayout.LayoutParams(dp(activity, 9), dp(activity, 13)))
            isClickable = true
            isFocusable = true
            setOnClickListener { click() }
        }, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Keys pass through unchanged and only the labels are translated, so saves always send the key
     * and never display text.
     */
    private fun options(activity: Activity, vararg values: Pair<String, String>) =
        values.map { ProfileSettingDropdown.Option(it.first, tr(activity, it.second)) }

    /**
     * A dropdown row whose value label lists the selected options. Saving goes through `onPick`,
     * which must call its callback exactly once, because that call is what clears `setBusy` and
     * restores the label.
     */
    private fun choice(
        activity: Activity,
        refreshers: MutableList<() -> Unit>,
        busy: () -> Boolean,
        setBusy: (Boolean) -> Unit,
        parent: LinearLayout,
        title: String,
        resource: Int,
        options: List<ProfileSettingDropdown.Option>,
        selectedKeys: () -> Set<String>,
        multi: Boolean = false,
        forceSave: Boolean = false,
        onPick: (String, (Boolean) -> Unit) -> Unit
    ) {
        activity.divider(parent)
        val value = label(activity, "", 12f, secondary = true).apply { gravity = Gravity.END }
        // Labels of selected keys are joined with ", ". If nothing matches, for example the
        // `orEmpty` "" of an unset setting, it shows "Без ограничений".
        fun refresh() {
            val selected = selectedKeys()
            value.text = options.filter { it.key in selected }.map { it.label }.ifEmpty {
                listOf(tr(activity, "Без ограничений"))
            }.joinToString(", ")
        }
        refresh()
        // Registered so that `saveCity` can refresh this label from outside.
        refreshers += ::refresh
        val content = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(activity, 48)
            setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 8), dp(activity, 6))
            addView(icon(activity, resource), LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 24)).apply { marginEnd = dp(activity, 10) })
            addView(label(activity, title), LinearLayout.LayoutParams(0, -2, 1f))
            addView(value, LinearLayout.LayoutParams(0, -2, 0.95f).apply { marginStart = dp(activity, 6); marginEnd = dp(activity, 8) })
            addView(icon(activity, R.drawable.profile_chevron_approved).apply { rotation = 90f }, LinearLayout.LayoutParams(dp(activity, 13), dp(activity, 13)))
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // A tap during a save is ignored, and the dropdown does not open.
                if (busy()) return@setOnClickListener
                ProfileSettingDropdown.show(activity, this, options, selectedKeys, multi) { key, refreshPopup ->
                    if (busy() || !multi && !forceSave && key in selectedKeys()) return@show
                    setBusy(true)
                    // The value is dimmed while saving and restored when `onPick` reports back,
                    // whatever the result.
                    value.alpha = 0.5f
                    onPick(key) { ok ->
                        setBusy(false)
                        value.alpha = 1f
                        // Only a successful save redraws the row label and the open popup. On
                        // failure both keep the previous selection.
                        if (ok) {
                            refresh()
                            refreshPopup()
                        }
                    }
                }
            }
        }
        parent.addView(content, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Saves the typed city from the Done key or from focus loss. `showCityInput` is passed as a
     * value, so it reflects the mode at the moment of the call.
     */
    private fun saveCity(
        input: EditText,
        showCityInput: Boolean,
        busy: () -> Boolean,
        setBusy: (Boolean) -> Unit,
        saveSetting: (String, String, (Boolean) -> Unit) -> Unit,
        activity: Activity,
        refreshers: List<() -> Unit>
    ) {
        val city = input.text.toString().trim()
        // The field is read before this check, but nothing happens while it is hidden or while
        // another save holds the busy flag.
        if (!showCityInput || busy()) return
        // A blank city shows an inline error on the field and is not sent.
        if (city.isBlank()) {
            input.error = tr(activity, "Укажите город")
            return
        }
        val current = AuthSession.user
        // Skips the save when city mode is already stored with the same city, which also stops a
        // focus loss after Done from saving twice.
        if (current?.weatherMode == "city" && city == current?.weatherCity) return
        setBusy(true)
        // The field is disabled during the save, so the text cannot change while the request is
        // pending.
        input.isEnabled = false
        saveSetting("weatherCity", city) { ok ->
            setBusy(false)
            input.isEnabled = true
            if (ok) {
                // Every dropdown label is refreshed, because a city save can change the stored
                // weather mode that the weather row shows.
                refreshers.forEach { it() }
                input.clearFocus()
            }
        }
    }
}
