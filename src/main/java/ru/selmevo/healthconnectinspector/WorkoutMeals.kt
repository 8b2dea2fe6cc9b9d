/*
 * Builds up to two meal suggestions for a workout from a fixed recipe catalog, filtered by diet
 * and per-recipe ratings and rotated by date and slot so the picks change from day to day. suggest
 * classifies the workout as strength, endurance or recovery from keywords and duration, then sizes
 * the protein, starch and side portions from the nutrition goal and intensity. Separate helpers
 * parse a workout's end time from text and check whether it ended within the last six hours.
 * Nothing is stored between calls, so results depend only on the arguments and the order of the
 * recipe list.
 */
package ru.selmevo.healthconnectinspector

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

object WorkoutMeals {
    data class Portion(val food: String, val grams: Int)

    data class Recipe(
        val id: String,
        val protein: String,
        val starch: String,
        val side: String,
        val family: String = "plant",
        val preparation: String = "bowl"
    )

    data class Suggestion(
        val id: String,
        val portions: List<Portion>,
        val preparation: String,
        val reason: String,
        val goal: String
    )

    /**
     * slot separates several meals on the same date: it shifts the rotation so each slot gets a
     * different pair.
     */
    data class Context(
        val date: LocalDate,
        val type: String,
        val minutes: Double?,
        val intensity: String = "",
        val target: String = "",
        val slot: Int = 0,
        val planned: Boolean = false,
        val startsAt: LocalDateTime? = null,
        val endsAt: LocalDateTime? = null
    )

    /**
     * Recipes omitting family and preparation are plant bowls. List order matters, because
     * rotation picks recipes by position, so inserting or reordering entries changes which recipes
     * appear on a given date.
     */
    val recipes: List<Recipe> = listOf(
        Recipe("tofu_rice", "tofu", "rice", "vegetables"),
        Recipe("lentil_buckwheat", "lentils", "buckwheat", "vegetables"),
        Recipe("chickpea_potato", "chickpeas", "potato", "vegetables"),
        Recipe("bean_pasta", "beans", "pasta", "vegetables"),
        Recipe("tempeh_rice", "tempeh", "rice", "vegetables"),
        Recipe("tofu_buckwheat", "tofu", "buckwheat", "vegetables"),
        Recipe("lentil_potato", "lentils", "potato", "vegetables"),
        Recipe("chickpea_rice", "chickpeas", "rice", "vegetables"),
        Recipe("bean_buckwheat", "beans", "buckwheat", "vegetables"),
        Recipe("tempeh_pasta", "tempeh", "pasta", "vegetables"),
        Recipe("yogurt_oats", "yogurt", "porridge", "berries", "dairy", "cold"),
        Recipe("curd_bread", "curd", "bread", "banana", "dairy", "cold"),
        Recipe("egg_potato", "eggs", "potato", "vegetables", "egg"),
        Recipe("yogurt_cookies", "yogurt", "cookies", "berries", "dairy", "cold"),
        Recipe("fish_rice", "fish", "rice", "vegetables", "fish"),
        Recipe("fish_potato", "fish", "potato", "vegetables", "fish"),
        Recipe("chicken_buckwheat", "chicken", "buckwheat", "vegetables", "meat"),
        Recipe("chicken_pasta", "chicken", "pasta", "vegetables", "meat"),
        Recipe("tofu_quinoa", "tofu", "quinoa", "broccoli", preparation = "bake"),
        Recipe("tofu_noodles", "tofu", "noodles", "carrots", preparation = "stir"),
        Recipe("tofu_sweetpotato", "tofu", "sweetpotato", "broccoli", preparation = "bake"),
        Recipe("tempeh_bulgur", "tempeh", "bulgur", "tomato", preparation = "salad"),
        Recipe("tempeh_couscous", "tempeh", "couscous", "carrots", preparation = "stir"),
        Recipe("tempeh_potato", "tempeh", "potato", "broccoli", preparation = "bake"),
        Recipe("lentil_quinoa", "lentils", "quinoa", "tomato", preparation = "salad"),
        Recipe("lentil_bulgur", "lentils", "bulgur", "carrots", preparation = "stew"),
        Recipe("chickpea_couscous", "chickpeas", "couscous", "tomato", preparation = "salad"),
        Recipe("chickpea_sweetpotato", "chickpeas", "sweetpotato", "carrots", preparation = "stew"),
        Recipe("bean_polenta", "beans", "polenta", "tomato", preparation = "stew"),
        Recipe("bean_quinoa", "beans", "quinoa", "broccoli", preparation = "salad"),
        Recipe("edamame_rice", "edamame", "rice", "carrots", preparation = "stir"),
        Recipe("edamame_noodles", "edamame", "noodles", "broccoli", preparation = "stir"),
        Recipe("yogurt_bread_apple", "yogurt", "bread", "apple", "dairy", "cold"),
        Recipe("yogurt_oats_pear", "yogurt", "porridge", "pear", "dairy", "cold"),
        Recipe("curd_oats_berries", "curd", "porridge", "berries", "dairy", "cold"),
        Recipe("curd_rice_apple", "curd", "rice", "apple", "dairy", "cold"),
        Recipe("curd_bread_pear", "curd", "bread", "pear", "dairy", "cold"),
        Recipe("egg_rice", "eggs", "rice", "carrots", "egg", "stir"),
        Recipe("egg_buckwheat", "eggs", "buckwheat", "tomato", "egg", "salad"),
        Recipe("egg_quinoa", "eggs", "quinoa", "broccoli", "egg", "salad"),
        Recipe("egg_sweetpotato", "eggs", "sweetpotato", "carrots", "egg", "bake"),
        Recipe("egg_bread", "eggs", "bread", "tomato", "egg", "toast"),
        Recipe("salmon_quinoa", "salmon", "quinoa", "broccoli", "fish", "bake"),
        Recipe("salmon_potato", "salmon", "potato", "carrots", "fish", "bake"),
        Recipe("salmon_bulgur", "salmon", "bulgur", "tomato", "fish", "salad"),
        Recipe("fish_couscous", "fish", "couscous", "carrots", "fish", "stew"),
        Recipe("fish_buckwheat", "fish", "buckwheat", "broccoli", "fish", "bake"),
        Recipe("shrimp_rice", "shrimp", "rice", "broccoli", "fish", "stir"),
        Recipe("shrimp_pasta", "shrimp", "pasta", "tomato", "fish", "stir"),
        Recipe("shrimp_quinoa", "shrimp", "quinoa", "carrots", "fish", "salad"),
        Recipe("chicken_rice", "chicken", "rice", "broccoli", "meat", "stir"),
        Recipe("chicken_quinoa", "chicken", "quinoa", "tomato", "meat", "salad"),
        Recipe("chicken_bulgur", "chicken", "bulgur", "carrots", "meat", "stew"),
        Recipe("chicken_sweetpotato", "chicken", "sweetpotato", "broccoli", "meat", "bake"),
        Recipe("chicken_bread", "chicken", "bread", "tomato", "meat", "toast"),
        Recipe("turkey_rice", "turkey", "rice", "carrots", "meat", "stir"),
        Recipe("turkey_potato", "turkey", "potato", "broccoli", "meat", "bake"),
        Recipe("turkey_pasta", "turkey", "pasta", "tomato", "meat", "stew"),
        Recipe("turkey_couscous", "turkey", "couscous", "carrots", "meat", "salad"),
        Recipe("turkey_buckwheat", "turkey", "buckwheat", "broccoli", "meat", "bowl")
    ) + DiscoveryMeals.recipes

    /**
     * Unknown or misspelled diets fall back to vegan, the most restrictive filter, rather than
     * failing.
     */
    fun normalizedDiet(value: String): String =
        value.lowercase().takeIf { it in setOf("omnivore", "flexitarian", "pescatarian", "vegetarian", "vegan") } ?: "vegan"

    fun suggest(context: Context, nutritionGoal: String, dietType: String, ratings: Map<String, Int> = emptyMap()): List<Suggestion> {
        // Any goal outside the three known values is treated as maintain, and that normalized
        // value is what ends up in Suggestion.goal.
        val goal = nutritionGoal.takeIf { it in setOf("lose", "gain", "maintain") } ?: "maintain"
        val diet = normalizedDiet(dietType)
        val allowed = recipes.filter {
            // A rating of -1 removes a recipe whatever the diet; 1 marks it as liked further down,
            // and a missing rating counts as neither.
            ratings[it.id] != -1 && when (diet) {
                "vegan" -> it.family == "plant"
                "vegetarian" -> it.family in setOf("plant", "dairy", "egg")
                // Flexitarians get non-plant recipes on every fourth day only
                "flexitarian" -> it.family == "plant" || Math.floorMod(context.date.toEpochDay(), 4L) == 0L
                "pescatarian" -> it.family != "meat"
                else -> true
            }
        }
        // Type, intensity and target are joined so a keyword found in any of the three fields
        // counts.
        val exercise = listOf(context.type, context.intensity, context.target).joinToString(" ").lowercase()
        // Matching is by substring, so partial stems also catch inflected or compound words.
        val strengthType = listOf("strength", "weightlifting", "weight_training", "resistance", "силов", "muscle", "hypertrophy", "гипертроф").any(exercise::contains)
        // Null, NaN or infinite minutes become 0.0, so duration alone cannot make such a workout
        // high intensity.
        val minutes = context.minutes?.takeIf { it.isFinite() } ?: 0.0
        val highIntensity = minutes >= 60.0 || listOf("interval", "tempo", "hiit", "high", "интервал", "темпов", "высок").any(exercise::contains)
        // Strength takes priority: a strength workout with an interval keyword or 60+ minutes is
        // still labelled strength, though highIntensity still scales its starch.
        val phase = when {
            strengthType -> "strength"
            highIntensity -> "endurance"
            else -> "recovery"
        }
        if (allowed.isEmpty()) return emptyList()
        // With epoch day 19000 and slot 1, seed is 38002. Only the fallback rotation below uses it
        // as the offset; the other two rotations pass epochDay + slot as salt.
        val seed = context.date.toEpochDay() * 2 + context.slot * 2L
        val recommended = rotate(seed, allowed.filter { ratings[it.id] == 1 }, 0, context.date.toEpochDay() + context.slot)
        // Variant 1 shifts the non-liked list one position further than the liked list with the
        // same salt.
        val fresh = rotate(seed, allowed.filter { ratings[it.id] != 1 }, 1, context.date.toEpochDay() + context.slot)
        // Mix the top liked recipe with a not-yet-liked one when any liked recipes exist
        val candidates = if (recommended.isEmpty()) rotate(seed, allowed).take(2)
        else (recommended.take(1) + fresh.take(1) + recommended.drop(1)).distinctBy { it.id }.take(2)
        return candidates.map { recipe ->
            val potato = when (recipe.starch) {
                "polenta" -> 200
                "bread" -> 70
                "porridge" -> 200
                "cookies" -> 40
                else -> 160
            }
            // Gain with high intensity gives 1.2 × 1.25 = 1.5, so 160 g becomes 240 g; lose alone
            // gives 0.85.
            val multiplier = (if (goal == "gain") 1.2 else if (goal == "lose") 0.85 else 1.0) * (if (highIntensity) 1.25 else 1.0)
            // Protein grams are not scaled by the multiplier; only goal gain or a strength workout
            // adds a flat 30 g.
            val protein = when (recipe.protein) {
                "eggs" -> 120
                "lentils", "beans", "chickpeas", "yogurt", "curd", "edamame" -> 200
                else -> 150
            } + (if (goal == "gain" || strengthType) 30 else 0)
            Suggestion(
                id = recipe.id,
                portions = listOf(
                    Portion(recipe.protein, protein),
                    Portion(recipe.starch, ((potato * multiplier / 10).toInt() * 10).coerceAtLeast(30)),
                    Portion(recipe.side, if (recipe.side in setOf("vegetables", "carrots", "tomato", "broccoli", "peppers")) 150 else 100)
                ),
                preparation = recipe.preparation,
                reason = phase,
                goal = goal
            )
        }
    }

    // Cyclic shift of the list by (salt + variant) positions
    private fun rotate(seed: Long, items: List<Recipe>, variant: Int = 0, salt: Long = seed): List<Recipe> {
        // An empty list is returned as is, which also avoids a modulo by zero below.
        if (items.isEmpty()) return items
        // floorMod keeps the offset in 0 until size even when salt is negative for dates before
        // 1970: salt -3 with 7 items gives 4.
        val offset = Math.floorMod(salt + variant, items.size.toLong()).toInt()
        // Offset 1 on [a, b, c, d] returns [b, c, d, a].
        return items.drop(offset) + items.take(offset)
    }

    private fun parseInstant(raw: String): Instant? {
        // Replacing a space with T lets date and time separated by a space parse like the ISO
        // form.
        val text = raw.trim().replace(' ', 'T')
        // The formats are tried in order: an instant with Z, then one with an explicit offset,
        // then a local date-time read as UTC. If none parse, the result is null.
        return runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    /**
     * A parseable end time wins. Otherwise the end is the start plus the duration, which must be
     * positive and under 604800 seconds (seven days); fractional seconds are truncated by toLong.
     */
    fun endInstant(endedAt: String, startedAt: String, durationSeconds: Double?): Instant? = parseInstant(endedAt)
        ?: durationSeconds?.takeIf { it.isFinite() && it > 0.0 && it < 604800.0 }?.let { parseInstant(startedAt)?.plusSeconds(it.toLong()) }

    /**
     * The window is inclusive at both ends: an end exactly six hours before now or exactly at now
     * counts, a future end or null does not.
     */
    fun isRecent(end: Instant?, now: Instant): Boolean = end != null && !end.isAfter(now) && end >= now.minusSeconds(6 * 60 * 60L)
}
