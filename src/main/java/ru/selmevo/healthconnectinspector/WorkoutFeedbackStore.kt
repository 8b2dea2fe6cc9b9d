/*
 * Persists final workout ratings and in-progress drafts per user in private preferences, keyed by
 * user and workout id, with drafts under a draft: prefix. Saving removes the draft in the same
 * edit, and both drafts and ratings are also passed to GuidedWorkoutAutosave. between and recent
 * read only final records.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

object WorkoutFeedbackStore {
    private fun prefs(context: Context) = context.getSharedPreferences("workout_feedback", Context.MODE_PRIVATE)
    /**
     * Returns null when the key is absent or its text is not valid JSON.
     */
    fun read(context: Context,user:Long,id:String): JSONObject? = runCatching{prefs(context).getString("$user:$id",null)?.let(::JSONObject)}.getOrNull()
    fun draft(context: Context,user:Long,id:String): JSONObject? = runCatching{prefs(context).getString("draft:$user:$id",null)?.let(::JSONObject)}.getOrNull()
    fun saveDraft(context: Context,user:Long,id:String,values:Map<String,Int>){prefs(context).edit().putString("draft:$user:$id",JSONObject(values).toString()).apply();GuidedWorkoutAutosave.feedback(context,user,id,values)}
    internal fun save(context: Context,user:Long,id:String,date:LocalDate,rating:WorkoutRating){
        prefs(context).edit().remove("draft:$user:$id").putString("$user:$id",JSONObject().put("workoutId",id).put("date",date.toString()).put("effort",rating.effort)
            .put("discomfort",rating.discomfort).put("fatigue",rating.fatigue).apply{rating.execution?.let{put("execution",it)}}.put("savedAt",System.currentTimeMillis()).toString()).apply()
        GuidedWorkoutAutosave.feedback(context,user,id,buildMap{put("effort",rating.effort);put("discomfort",rating.discomfort);put("fatigue",rating.fatigue);rating.execution?.let{put("execution",it)}})
    }
    /**
     * Draft keys begin with draft:, so the user prefix skips them; values that are not strings,
     * not JSON or lack a parseable date are dropped, and both bounds are inclusive.
     */
    fun between(context: Context,user:Long,start:LocalDate,end:LocalDate)=prefs(context).all.filterKeys{it.startsWith("$user:")}.values.mapNotNull{runCatching{JSONObject(it as String)}.getOrNull()}
        .filter{runCatching{LocalDate.parse(it.getString("date"))}.getOrNull()?.let{d->!d.isBefore(start)&&!d.isAfter(end)}==true}
    /**
     * Covers today and the 14 days before it.
     */
    fun recent(context: Context,user:Long)=JSONArray(between(context,user,LocalDate.now().minusDays(14),LocalDate.now()))
}
