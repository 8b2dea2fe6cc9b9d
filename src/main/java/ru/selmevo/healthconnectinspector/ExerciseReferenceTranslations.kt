/*
 * Parses exercise_reference_locales.json from assets into exercise key, then language, then
 * ExerciseCopy. It loads once, on the first find after initialize has stored the application
 * context. Before initialize, find returns null.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import org.json.JSONObject

object ExerciseReferenceTranslations {
    private var application: Context? = null
    @Volatile private var copies: Map<String, Map<String, ExerciseCopy>>? = null

    fun initialize(context: Context) {
        application = context.applicationContext
    }

    fun find(key: String, language: String): ExerciseCopy? {
        val context = application ?: return null
        // Double-checked locking on the volatile field, so concurrent first callers parse the
        // asset only once.
        val loaded = copies ?: synchronized(this) { copies ?: load(context).also { copies = it } }
        val byLanguage = loaded[key] ?: return null
        // Falls back to English, except for Russian, which has its built-in copy; otherwise null.
        return byLanguage[language] ?: byLanguage["en"]?.takeIf { language != "ru" }
    }

    private fun load(context: Context): Map<String, Map<String, ExerciseCopy>> {
        // Malformed JSON or a missing field throws here, and copies stays null, so the next find
        // tries again.
        val root = JSONObject(context.assets.open("exercise_reference_locales.json").bufferedReader().use { it.readText() })
        return root.keys().asSequence().associateWith { key ->
            val languages = root.getJSONObject(key)
            languages.keys().asSequence().associateWith { language ->
                val item = languages.getJSONObject(language)
                val steps = item.getJSONArray("steps")
                ExerciseCopy(
                    title = item.getString("title"),
                    steps = (0 until steps.length()).map(steps::getString),
                    avoid = item.getString("avoid"),
                    easier = item.getString("easier")
                )
            }
        }
    }
}
