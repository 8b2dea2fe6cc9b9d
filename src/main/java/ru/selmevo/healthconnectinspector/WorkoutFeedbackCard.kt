/*
 * Shows a collapsible card where the signed-in user rates a workout on four keys and saves the
 * rating. The constructor reads the saved rating and any draft from WorkoutFeedbackStore, seeds
 * the editor from the draft if present, else the saved record, and fills the header summary. Each
 * rating change writes a draft and refreshes the summary; the save button stores the rating,
 * collapses the body and reports it through onSaved. Edits and saves do nothing unless
 * AuthSession.user has the id this card was built for.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.time.LocalDate

internal class WorkoutFeedbackCard(
    context: Context,
    private val user: Long,
    private val workoutId: String,
    private val date: LocalDate,
    initiallyExpanded: Boolean = false,
    private val onSaved: (WorkoutRating) -> Unit
) : LinearLayout(context) {
    /**
     * Hidden until a saved rating exists; tapping it opens the card, or closes it if already open.
     */
    val editButton = WorkoutHeaderAction.create(context, R.drawable.ic_workout_rating, ProgressStrings.text(context, "edit"))
    var onEditOpened: (() -> Unit)? = null
    init {
        WorkoutDisclosureCardStyle.apply(this)
        val saved = WorkoutFeedbackStore.read(context, user, workoutId)
        editButton.visibility = if (saved == null) GONE else VISIBLE
        visibility=VISIBLE
        // Starts open only when asked to and nothing is saved yet, so a rated workout starts
        // collapsed.
        val expandedByDefault = initiallyExpanded && saved == null
        val header = WorkoutDisclosureHeader(context, R.drawable.ic_detail_smile, UiLocalizer.text(context,"Самочувствие после тренировки"))
        // An unsaved draft takes precedence over the saved rating
        val savedDraft=WorkoutFeedbackStore.draft(context,user,workoutId);updateSummary(header,context,savedDraft?:saved);addView(header)
        val body=LinearLayout(context).apply{orientation=VERTICAL;visibility=if(expandedByDefault)VISIBLE else GONE};addView(body);header.setExpanded(expandedByDefault)
        // The header forwards its clicks to the card, so both toggle the body through one
        // listener.
        minimumHeight=dpToPx(48);isClickable=true;isFocusable=true;contentDescription=UiLocalizer.text(context,"Самочувствие после тренировки");setOnClickListener{setExpanded(body,header,!Disclosure.isExpanded(body))};header.setOnClickListener{performClick()}
        // Calls onEditOpened first, then opens the body if the card is hidden or collapsed and
        // otherwise closes it, without animation.
        editButton.setOnClickListener{onEditOpened?.invoke();val expand=visibility!=VISIBLE||!Disclosure.isExpanded(body);visibility=VISIBLE;setExpanded(body,header,expand,false)}
        val values=mutableMapOf<String,Int>(); val button=Button(context).apply{text=localText("save");isAllCaps=false;isEnabled=saved!=null;StandardUi.dialogActionButton(this,false)}
        // A draft replaces the saved record entirely, so a draft holding only effort leaves three
        // keys unset and saving disabled.
        listOf("effort","discomfort","fatigue","execution").forEach { key -> val source=savedDraft ?: saved; if(source?.has(key)==true) values[key]=source.getInt(key); val title=TextView(context).apply{text=shortLabel(key); textSize=14f}; body.addView(title)
            body.addView(SegmentedRatingView(context,key!="execution",values[key]){val current=AuthSession.user;if(current!=null&&current.id==user){values[key]=it;button.isEnabled=values.size==4;WorkoutFeedbackStore.saveDraft(context,user,workoutId,values);updateSummary(header,context,JSONObject(values))}}.apply{contentDescription=shortLabel(key)},
                LayoutParams(LayoutParams.MATCH_PARENT,dpToPx(56))) }
        // Overrides the earlier enabled state: saving needs all four keys present.
        body.addView(button, LayoutParams(LayoutParams.MATCH_PARENT,dpToPx(48)).apply{topMargin=dpToPx(8)});button.isEnabled=values.size==4
        button.setOnClickListener{val current=AuthSession.user;if(current==null||current.id!=user)return@setOnClickListener
            if(values.size!=4) return@setOnClickListener
            // getValue cannot miss, since values holds only the four listed keys and its size was
            // just checked.
            val rating=WorkoutRating(values.getValue("effort"),values.getValue("discomfort"),values.getValue("fatigue"),values.getValue("execution"))
            WorkoutFeedbackStore.save(context,user,workoutId,date,rating)
            header.visibility=VISIBLE;setExpanded(body,header,false,false);visibility=VISIBLE;editButton.visibility=VISIBLE;updateSummary(header,context,JSONObject(values))
            Toast.makeText(context, localText("saved"), Toast.LENGTH_SHORT).show()
            onSaved(rating)
        }
    }
    private fun localText(key: String): String = ProgressStrings.text(context, key)
    private fun shortLabel(key: String): String {
        AppLanguage.currentCode(context)
        return when (key) {
            "effort" -> UiLocalizer.ui("Усилие")
            "execution" -> UiLocalizer.ui("Выполнение")
            "fatigue" -> UiLocalizer.ui("Усталость")
            "discomfort" -> UiLocalizer.ui("Дискомфорт")
            else -> localText(key)
        }
    }
    private fun dpToPx(value:Int)=(value*resources.displayMetrics.density).toInt()
    /**
     * Lists present keys in fixed order joined by " · ", e.g. effort 7 and fatigue 3 give "Усилие
     * 7/10 · Усталость 3/10"; with no object it shows the prompt.
     */
    private fun updateSummary(header: WorkoutDisclosureHeader, context: Context, saved: JSONObject?) { header.setSummary(saved?.let { listOf("effort", "discomfort", "fatigue", "execution").filter(it::has).joinToString(" · ") { key -> "${shortLabel(key)} ${it.optInt(key)}/10" } } ?: UiLocalizer.text(context,"Оцените усилие, усталость и дискомфорт")) }
    private fun setExpanded(body: LinearLayout, header: WorkoutDisclosureHeader, expanded: Boolean, animated: Boolean = true) { Disclosure.show(body, expanded, animated); header.setExpanded(expanded) }
}
