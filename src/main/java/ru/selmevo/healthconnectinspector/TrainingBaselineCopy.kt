/*
 * Looks up training-baseline strings by key, picking the translation that matches the app's
 * current language code.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context

object TrainingBaselineCopy {
    private val languages = listOf("", "", "", "", "", "", "", "", "", "")

    // Each row holds one translation per entry of languages, in the same order.
    private val rows = mapOf(
        "title" to "",
        "note" to "",
        "steps" to "",
        "experience" to "",
        "endurance" to "",
        "strength" to "",
        "limits" to "",
        "required" to ""
    )

    /**
     * getValue throws NoSuchElementException when key is not one of the rows.
     */
    fun text(context: Context, key: String): String {
        val values = rows.getValue(key).split(*charArrayOf())
        // indexOf returns -1 for an unlisted code, and coerceAtLeast turns that into 0, so the
        // first language is the fallback.
        val index = languages.indexOf(AppLanguage.currentCode(context)).coerceAtLeast(0)
        return values[index]
    }

    fun coversLanguages(): Boolean =
        rows.values.all { it.split(*charArrayOf()).size == languages.size }

    /**
     * Needs exactly five entries, none empty or whitespace-only.
     */
    fun complete(values: List<String>): Boolean =
        values.size == 5 && values.all { it.isNotBlank() }
}
