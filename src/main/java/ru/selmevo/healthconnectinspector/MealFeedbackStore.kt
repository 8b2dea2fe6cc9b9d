/*
 * Builds a MealFeedback for a given user id, backed by one shared preferences file. Reads expose
 * only integer entries, and writes are applied asynchronously, with a null value removing the key.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.SharedPreferences

object MealFeedbackStore {
    internal fun forUser(context: Context, userId: Long): MealFeedback {
        val preferences = preferences(context)
        return MealFeedback(userId, object : MealFeedback.Storage {
            // Entries of any other type in the file are skipped rather than failing the cast.
            override fun entries(): Map<String, Int> = preferences.all
                .mapNotNull { (key, value) -> (value as? Int)?.let { key to it } }
                .toMap()

            override fun write(key: String, value: Int?) {
                preferences.edit().apply { if (value == null) remove(key) else putInt(key, value) }.apply()
            }
        })
    }

    fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("fitme360_meal_feedback", Context.MODE_PRIVATE)
}
