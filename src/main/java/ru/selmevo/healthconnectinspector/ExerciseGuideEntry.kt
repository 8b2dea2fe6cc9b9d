/*
 * Holds a guide entry with two built-in copies; copy prefers a translation found by referenceKey,
 * else ru for "ru" and en otherwise.
 */
package ru.selmevo.healthconnectinspector

data class ExerciseGuideEntry(
    val id: String,
    val aliases: String,
    val ru: ExerciseCopy,
    val en: ExerciseCopy,
    val source: String,
    val reviewRequired: Boolean = false,
    val referenceKey: String = id
) {
    fun copy(language: String): ExerciseCopy =
        ExerciseReferenceTranslations.find(referenceKey, language)
            ?: if (language == "ru") ru else en
}
