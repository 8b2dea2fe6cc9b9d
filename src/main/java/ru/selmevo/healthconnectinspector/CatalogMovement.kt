/*
 * Describes one catalog exercise and converts it into a guide entry and an estimated time per
 * repetition.
 */
package ru.selmevo.healthconnectinspector

data class CatalogMovement(
    val id: String,
    val nameRu: String,
    val nameEn: String,
    val category: String,
    val equipment: List<String>,
    val metric: String,
    val tempo: String,
    val unilateral: Boolean,
    val alternatives: List<String>,
    val status: String,
    val instructions: List<String>,
    val errors: List<String>
) {
    /**
     * English copy is looked up under "catalog:<id>"; if none is found, only the English name is
     * used. The aliases field is a regex alternation of both names, escaped so they match
     * literally.
     */
    fun guide(): ExerciseGuideEntry {
        val english = ExerciseReferenceTranslations.find("catalog:$id", "en")
        return ExerciseGuideEntry(
            id = id,
            aliases = Regex.escape(nameRu) + "|" + Regex.escape(nameEn),
            ru = ExerciseCopy(nameRu, instructions, errors.joinToString("\n"), ""),
            en = english ?: ExerciseCopy(nameEn, emptyList(), "", ""),
            source = "",
            reviewRequired = status == "review_required",
            referenceKey = "catalog:$id"
        )
    }

    /**
     * Numeric tempo parts are summed, so "3-1-2" gives 6. Non-numeric parts are skipped, and a sum
     * outside 1..30 falls back to 3.
     */
    fun secondsPerRep(): Int = tempo.split('-').mapNotNull { it.toIntOrNull() }.sum().takeIf { it in 1..30 } ?: 3
}
