package ru.selmevo.healthconnectinspector

/**
 * The equipment caption under an exercise title, from the catalog row of that exercise.
 */
object ExerciseLibraryArtwork {
    private val equipment = mapOf(
        "bodyweight" to ("Без инвентаря" to "No equipment"),
        "mat" to ("Коврик" to "Mat"),
        "chair" to ("Стул" to "Chair"),
        "wall" to ("Стена" to "Wall"),
        "dumbbell" to ("Гантели" to "Dumbbells"),
        "bench" to ("Скамья" to "Bench"),
    )

    /**
     * Blank when the exercise has no catalog row, which hides the caption.
     */
    fun detail(entry: ExerciseGuideEntry, language: String): String =
        ProductionExerciseCatalog.find(entry.id)?.equipment.orEmpty().joinToString(" · ") { code ->
            equipment[code]?.let { (russian, english) -> UiLocalizer.choose(language, russian, english) } ?: code
        }
}
