/*
 * Shows a full-screen dialog that cannot be cancelled and collects the user's birth date, sex,
 * weight and height, plus optional health notes, prefilled from the stored user. Boxed refs hold
 * the chosen date and sex. Clicks, the date picker and edits to weight or height all go through
 * the local refresh, which redraws the selection and passes the form to
 * MainActivity.updateRequiredProfileValidity. Save parses the inputs and runs
 * RequiredProfileSaveAction on the activity scope, and logout runs RequiredProfileLogoutAction.
 * The dialog is kept in requiredProfileDialog while it exists, and that field is cleared when the
 * dialog is dismissed.
 */
package ru.selmevo.healthconnectinspector

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Birth date, sex, weight and height are required before the app opens. */
internal fun MainActivity.showRequiredProfileDialog(user: SignedInUser) {
    // Returns only when the stored dialog is visible. A stored dialog that is no longer showing is
    // replaced by a new one.
    if (requiredProfileDialog?.isShowing == true) return
    val view = layoutInflater.inflate(R.layout.view_required_profile, null)
    val birthDateView = view.findViewById<TextView>(R.id.requiredBirthDate)
    val male = view.findViewById<TextView>(R.id.requiredMale)
    val female = view.findViewById<TextView>(R.id.requiredFemale)
    val weightInput = view.findViewById<EditText>(R.id.requiredWeight)
    val heightInput = view.findViewById<EditText>(R.id.requiredHeight)
    val notesInput = view.findViewById<EditText>(R.id.requiredHealthNotes)
    val chevron = view.findViewById<View>(R.id.requiredHealthChevron)
    val message = view.findViewById<TextView>(R.id.requiredProfileMessage)
    val saveButton = view.findViewById<Button>(R.id.requiredProfileSave)
    // Ref boxes let the click listeners, the date picker callback, refresh and the save action
    // share one selection. A stored birth date that fails ISO parsing becomes null, as if none
    // were stored.
    val selectedBirthDate = Ref.ObjectRef<LocalDate?>().apply {
        element = user.birthDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    }
    // A missing sex becomes the empty string, so neither button is selected.
    val selectedSex = Ref.ObjectRef<String>().apply { element = user.sex.orEmpty() }
    fun refresh() {
        birthDateView.text = selectedBirthDate.element?.let { UiDateFormat.date(it.toString()) }
            ?: UiLocalizer.ui("Дата рождения")
        male.isSelected = selectedSex.element == "male"
        female.isSelected = selectedSex.element == "female"
        // A new input clears an earlier error before the form is checked again.
        message.text = ""
        // Validity is judged there from the same refs and inputs. This function does not check the
        // values itself.
        MainActivity.updateRequiredProfileValidity(selectedBirthDate, selectedSex, weightInput, heightInput, saveButton, message)
    }
    // These setText calls come before the watcher is attached, so they do not trigger refresh. The
    // refresh call at the end covers the first state.
    user.weightKg?.let { weightInput.setText(it.toString()) }
    user.heightCm?.let { heightInput.setText(it.toString()) }
    notesInput.setText(user.healthNotes)
    birthDateView.setOnClickListener {
        // With no date chosen, the picker opens thirty years before today.
        val initial = selectedBirthDate.element ?: LocalDate.now().minusYears(30)
        // The picker reports months from 0, so month + 1 gives LocalDate's 1-based month. For
        // example, 0 becomes January.
        FitMeDatePickerDialog(this, { _, year, month, day ->
            selectedBirthDate.element = LocalDate.of(year, month + 1, day)
            refresh()
        }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }
    male.setOnClickListener { selectedSex.element = "male"; refresh() }
    female.setOnClickListener { selectedSex.element = "female"; refresh() }
    view.findViewById<View>(R.id.requiredHealthToggle).setOnClickListener {
        // The chevron is turned 180° while the notes field is open and back to 0° when it is
        // hidden.
        notesInput.visibility = if (notesInput.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        chevron.rotation = if (notesInput.visibility == View.VISIBLE) 180f else 0f
    }
    // Only afterTextChanged acts. Each edit re-runs refresh, which clears the message and checks
    // the form again.
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = refresh()
    }
    weightInput.addTextChangedListener(watcher)
    heightInput.addTextChangedListener(watcher)
    val dialog = Dialog(this, android.R.style.Theme_Material_Light_NoActionBar).apply {
        setContentView(view)
        // Back presses and taps outside do not close the dialog.
        setCancelable(false)
        window?.let(AppAppearance::install)
    }
    saveButton.setOnClickListener {
        // The button is disabled at once so that a second tap cannot start another save. The
        // button is handed to the save action along with the inputs.
        saveButton.isEnabled = false
        message.text = ""
        val birthDate = requireNotNull(selectedBirthDate.element).toString()
        // Commas become dots, so a weight typed as 72,5 parses as 72.5.
        val weight = weightInput.text.toString().replace(',', '.').toDouble()
        val height = heightInput.text.toString().replace(',', '.').toDouble()
        scope.launch {
            RequiredProfileSaveAction(
                user, this@showRequiredProfileDialog, dialog, message, birthDate, selectedSex, weight, height,
                notesInput, selectedBirthDate, weightInput, heightInput, saveButton,
            ).execute()
        }
    }
    view.findViewById<View>(R.id.requiredProfileLogout).setOnClickListener {
        it.isEnabled = false
        scope.launch { RequiredProfileLogoutAction(this@showRequiredProfileDialog, dialog).execute() }
    }
    // The identity check keeps a newer dialog's reference from being cleared when an older dialog
    // is dismissed later.
    dialog.setOnDismissListener { if (requiredProfileDialog === dialog) requiredProfileDialog = null }
    refresh()
    requiredProfileDialog = dialog
    dialog.show()
}
