/*
 * Maps a recipe to five ordered cooking-step keys and renders them as numbered, localized text.
 * keys picks one step each for starch, protein and side, then a finish step built from the
 * preparation, and always ends with plate. text looks up every key through MealStrings and joins
 * the heading, the portion basis and the steps with blank lines.
 */
package ru.selmevo.healthconnectinspector

/** Builds the cooking step keys and the localized cooking text for a recipe. */
internal object MealCooking {
    /**
     * Unlisted starch and side values fall back to generic keys. An unlisted protein throws
     * IllegalStateException through error, so every protein a recipe uses must appear below.
     */
    fun keys(recipe: WorkoutMeals.Recipe): List<String> = listOf(
        when (recipe.starch) {
            "pasta", "noodles" -> "boil_pasta"
            "polenta", "porridge" -> "cook_porridge"
            "couscous" -> "cook_couscous"
            "potato", "sweetpotato" -> "boil_potato"
            "bread", "cookies" -> "ready_starch"
            else -> "cook_grain"
        },
        when (recipe.protein) {
            "eggs" -> "cook_eggs"
            "fish", "salmon" -> "cook_fish"
            "chicken", "turkey" -> "cook_poultry"
            "curd", "yogurt" -> "ready_dairy"
            "tofu", "tempeh" -> "cook_soy"
            "chickpeas", "beans", "lentils" -> "cooked_pulses"
            "edamame" -> "cook_edamame"
            "shrimp" -> "cook_shrimp"
            else -> error("Missing protein method: ${recipe.protein}")
        },
        when (recipe.side) {
            "peppers" -> "prep_peppers"
            "tomato" -> "prep_tomato"
            "banana", "berries", "apple", "pear" -> "prep_fruit"
            else -> "prep_vegetables"
        },
        "finish_${recipe.preparation}",
        "plate",
    )

    fun text(recipe: WorkoutMeals.Recipe, language: String): String {
        val heading = MealStrings.text("cooking_heading", language)
        val basis = MealStrings.text("portion_basis", language)
        // Numbering starts at 1, so pasta comes out as "1. " plus the text for boil_pasta.
        val steps = keys(recipe).mapIndexed { index, key ->
            "${index + 1}. ${MealStrings.text(key, language)}"
        }
        return (listOf(heading, basis) + steps).joinToString("\n\n")
    }
}
