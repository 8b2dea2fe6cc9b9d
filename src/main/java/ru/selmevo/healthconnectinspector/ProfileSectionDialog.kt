/*
 * Builds and shows the profile form for one section, using the signed-in user's current values. It
 * builds the inputs of every section but shows only the requested one, and the save passes all of
 * their values to saveProfileForm. The weather section's GPS button stores the newest last-known
 * location in two shared holders, which the save reads. Spinner positions are turned back into
 * stored codes through parallel lists. updateWeatherFields shows the city field or the GPS
 * controls according to the chosen weather mode.
 */
package ru.selmevo.healthconnectinspector

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The form of one profile section (personal, language, weather, nutrition, diet). Every section's
 * inputs are built, because the save sends all of them; only the edited section's are shown.
 */
internal fun MainActivity.showProfileDialog(section: String) {
    // Without a signed-in user, no dialog opens.
    val user = AuthSession.user ?: return
    fun label(text: String) = TextView(this).apply { this.text = UiLocalizer.ui(text) }
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
    fun group(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it, LinearLayout.LayoutParams(-1, -2)) }
    }
    fun spinner(labels: List<String>, selected: Int) = Spinner(this).apply {
        adapter = ArrayAdapter(this@showProfileDialog, android.R.layout.simple_spinner_dropdown_item, labels)
        // A value missing from its list gives indexOf -1, which is coerced to 0, so the spinner
        // falls back to its first entry.
        setSelection(selected.coerceAtLeast(0))
    }
    fun choices(vararg values: String) = values.map { UiLocalizer.text(this, it) }

    val birth = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
        setText(user.birthDate?.let(UiDateFormat::date))
    }
    val sexes = listOf("male", "female")
    // Position 0 is the "choose" placeholder, so stored codes are shifted by one. An unknown sex
    // gives -1 + 1 = 0, the placeholder. The save subtracts one again, so the placeholder sends an
    // empty string.
    val sex = spinner(listOf("Выберите пол", "Мужской", "Женский").map(UiLocalizer::ui), sexes.indexOf(user.sex) + 1)
    val decimal = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    val weight = EditText(this).apply { inputType = decimal; user.weightKg?.let { setText(it.toString()) } }
    val height = EditText(this).apply { inputType = decimal; user.heightCm?.let { setText(it.toString()) } }
    val notes = EditText(this).apply { setText(user.healthNotes) }
    val personal = group(
        label("Дата рождения"), birth, label("Пол"), sex, label("Вес, кг"), weight, label("Рост, см"), height,
        label("Травмы и важные заметки"), notes,
    )
    PersonalProfileChrome.apply(this, personal, birth, weight, height, notes)

    val languages = AppLanguage.choices
    // If the current language code is not among the choices, indexOfFirst gives -1 and the first
    // language is selected.
    val language = spinner(languages.map { it.nativeName }, languages.indexOfFirst { it.code == AppLanguage.currentCode(this) })

    val weatherModes = listOf("off", "gps", "city")
    val weatherMode = spinner(choices("Не использовать погоду", "Определять по GPS", "Выбрать город"), weatherModes.indexOf(user.weatherMode))
    val city = EditText(this).apply { hint = UiLocalizer.text(this@showProfileDialog, "Например: Самара"); setText(user.weatherCity) }
    val gps = Button(this).apply { text = UiLocalizer.text(this@showProfileDialog, "Определять по GPS") }
    val weatherStatus = TextView(this)
    // The coordinates stay null until the GPS button gets a fix, and they are sent with the save
    // whatever mode is chosen.
    val latitude = Ref.ObjectRef<Double?>()
    val longitude = Ref.ObjectRef<Double?>()
    weatherMode.onItemSelectedListener = WeatherModeListener(weatherModes, weatherMode, city, gps, weatherStatus)
    gps.setOnClickListener {
        // Without coarse location permission, the button asks for both permissions and stops.
        // Coordinates are read on a later tap.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 704)
            return@setOnClickListener
        }
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each provider is wrapped in runCatching, so one that throws is skipped. Of the fixes
        // found, the one with the latest timestamp wins.
        val fix = listOf("gps", "network", "passive")
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
        // A failed lookup also clears coordinates from an earlier tap.
        latitude.element = fix?.latitude
        longitude.element = fix?.longitude
        weatherStatus.text = if (fix == null) {
            UiLocalizer.text(this, "Не удалось получить координаты. Включите геолокацию и повторите.")
        } else "%.4f, %.4f".format(fix.latitude, fix.longitude)
    }

    val goals = listOf("lose", "maintain", "gain")
    val goal = spinner(choices("Похудение", "Поддержание формы", "Набор массы"), goals.indexOf(user.nutritionGoal))
    val diets = listOf("omnivore", "flexitarian", "pescatarian", "vegetarian", "vegan")
    val diet = spinner(
        choices("Всеядное", "Флекситарианство", "Пескетарианство", "Вегетарианство", "Веганство"),
        diets.indexOf(user.dietType),
    )

    // mapOf keeps insertion order, so sections are added to the body in this order.
    val sections = mapOf(
        "personal" to personal,
        "language" to group(label("Язык приложения и ответов AI"), language),
        "weather" to group(label("Погода"), weatherMode, city, gps, weatherStatus),
        "nutrition" to group(label("Цель питания"), goal),
        "diet" to group(label("Тип питания"), diet),
    )
    val formError = TextView(this).apply {
        setTextColor(getColor(R.color.brand_danger))
        visibility = View.GONE
    }
    val cancel = Button(this).apply { text = UiLocalizer.ui("Отмена"); StandardUi.dialogActionButton(this, true) }
    val save = Button(this).apply { text = UiLocalizer.ui("Сохранить"); StandardUi.dialogActionButton(this, false) }
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(16))
        // A section name not in the map leaves every group hidden.
        sections.forEach { (key, view) ->
            view.visibility = if (key == section) View.VISIBLE else View.GONE
            addView(view, LinearLayout.LayoutParams(-1, -2))
        }
        addView(formError)
        addView(LinearLayout(this@showProfileDialog).apply {
            setPadding(0, dp(14), 0, 0)
            addView(cancel, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
            addView(save, LinearLayout.LayoutParams(0, -2, 1f))
        })
    }
    val dialog = FitMeDialogBuilder(this, false)
        .setTitle(UiLocalizer.ui("Профиль и настройки"))
        .setView(ScrollView(this).apply { addView(body) })
        .create()
    cancel.setOnClickListener { dialog.dismiss() }
    save.setOnClickListener {
        // Both buttons are disabled and the dialog is made non-cancellable while the save runs.
        // saveProfileForm receives the dialog and both buttons.
        save.isEnabled = false
        cancel.isEnabled = false
        dialog.setCancelable(false)
        formError.visibility = View.GONE
        // The field shows dd.mm.yyyy; the server takes ISO dates. Unreadable text goes as typed,
        // so the server's answer names the field.
        val birthText = birth.text.toString().trim()
        // Example: "05.03.1990" becomes "1990-03-05".
        val birthDate = runCatching { LocalDate.parse(birthText, DateTimeFormatter.ofPattern("dd.MM.yyyy")).toString() }
            .getOrDefault(birthText)
        scope.launch {
            // A weight typed as "72,5" is sent as 72.5; unreadable numbers go as null. Spinner
            // positions are coerced so that no selection maps to each list's first code.
            saveProfileForm(
                user, section, this@showProfileDialog, languages.getOrNull(language.selectedItemPosition)?.code ?: AppLanguage.currentCode(this@showProfileDialog),
                dialog, formError, save, cancel, false,
                birthDate, sexes.getOrNull(sex.selectedItemPosition - 1).orEmpty(),
                weight.text.toString().replace(',', '.').toDoubleOrNull(), height.text.toString().replace(',', '.').toDoubleOrNull(), notes,
                weatherModes[weatherMode.selectedItemPosition.coerceAtLeast(0)], city, latitude, longitude,
                goals[goal.selectedItemPosition.coerceAtLeast(0)], diets[diet.selectedItemPosition.coerceAtLeast(0)],
            )
        }
    }
    // This overwrites the same field that openProfilePage checks before opening the overview.
    profileDialog = dialog
    dialog.show()
}

/** The city field shows for "city", the GPS button and its status for "gps". */
internal fun updateWeatherFields(
    weatherModes: List<String>,
    weatherModeSpinner: Spinner,
    weatherCityInput: EditText,
    gpsButton: Button,
    weatherStatus: TextView,
) {
    // getOrNull turns an out-of-range position into null, which hides all three weather controls.
    val mode = weatherModes.getOrNull(weatherModeSpinner.selectedItemPosition)
    weatherCityInput.visibility = if (mode == "city") View.VISIBLE else View.GONE
    gpsButton.visibility = if (mode == "gps") View.VISIBLE else View.GONE
    // The status line shows and hides together with the GPS button.
    weatherStatus.visibility = gpsButton.visibility
}
