/*
 * Decides which recipes suit a meal request and picks up to two of them. It also supplies helpers
 * that derive a region from a language tag, a meal period from a clock hour, and workout start and
 * end times. A Request checks each Recipe in `allowed` against region, period, diet, source and
 * alcohol. For meals before a workout, it also checks the gap before the workout. `select` runs
 * that check over a list, removes disliked and duplicate ids, and then rotates the results by a
 * seed.
 */
package ru.selmevo.healthconnectinspector

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

object MealEligibility {
    enum class Region {
        RUSSIA, EUROPE, NORTH_AMERICA, LATIN_AMERICA, CHINA, JAPAN, INDONESIA, MIDDLE_EAST, INDIA
    }
    enum class Period { BREAKFAST, LUNCH, DINNER, SNACK }
    enum class Phase { BEFORE, AFTER }
    enum class Fuel { UNKNOWN, CARBOHYDRATE_MEAL, CARBOHYDRATE_SNACK, MIXED }

    /**
     * The nullable flags fail any check that needs false, so a null alcohol flag always rejects
     * the recipe. Null fat, fibre or spice flags reject it only when the meal is within four hours
     * of the workout.
     */
    data class Recipe(
        val id: String,
        val regions: Set<Region>,
        val periods: Set<Period>,
        val diets: Set<String>,
        val source: String,
        val fuel: Fuel = Fuel.UNKNOWN,
        val highFat: Boolean? = null,
        val highFibre: Boolean? = null,
        val spicy: Boolean? = null,
        val alcohol: Boolean? = null,
        val proteinGrams: Double? = null,
    )

    data class Request(
        val region: Region,
        val period: Period,
        val diet: String,
        val phase: Phase,
        val mealAt: LocalDateTime?,
        val workoutAt: LocalDateTime?,
        val durationMinutes: Double?,
        val demanding: Boolean,
        /** Not used by the eligibility checks. */
        val goal: String = "maintain",
    )

    /** Maps the base language code to a region; anything unknown falls back to North America. */
    fun defaultRegion(language: String): Region {
        /**
         * Lowercasing first lets "JA" match. Tags like "pt-BR" or "zh_CN" reduce to "pt" and "zh".
         */
        val base = language.lowercase().substringBefore('-').substringBefore('_')
        return when (base) {
            "ja" -> Region.JAPAN
            "zh" -> Region.CHINA
            "ru" -> Region.RUSSIA
            "id" -> Region.INDONESIA
            "hi" -> Region.INDIA
            "ar" -> Region.MIDDLE_EAST
            "es", "pt" -> Region.LATIN_AMERICA
            "de", "fr" -> Region.EUROPE
            else -> Region.NORTH_AMERICA
        }
    }

    /**
     * Hours 21 to 23 and 0 to 4 fall to SNACK, so 22:30 gives SNACK and 10:59 gives BREAKFAST.
     */
    fun periodAt(time: LocalTime): Period = when (time.hour) {
        in 5..10 -> Period.BREAKFAST
        in 11..15 -> Period.LUNCH
        in 16..20 -> Period.DINNER
        else -> Period.SNACK
    }

    /** Parses an "H:mm" or "HH:mm" clock time on the given date; invalid input yields null. */
    fun plannedStart(date: LocalDate, time: String?): LocalDateTime? {
        val clock = time?.trim() ?: return null
        if (!Regex("""\d{1,2}:\d{2}""").matches(clock)) return null
        val parts = clock.split(':')
        // A time like "25:00" passes the pattern, but atTime throws on it, and runCatching turns
        // that into null.
        return runCatching { date.atTime(parts[0].toInt(), parts[1].toInt()) }.getOrNull()
    }

    fun completedAt(start: LocalDateTime?, durationMinutes: Double?): LocalDateTime? {
        // Only finite, positive durations shorter than a week are accepted.
        val minutes = durationMinutes ?: return null
        if (!minutes.isFinite() || minutes <= 0 || minutes >= 10_080) return null
        // A duration of 45.5 minutes adds 2730 seconds, and toLong drops any fractional second. A
        // null start gives null.
        return start?.plusSeconds((minutes * 60).toLong())
    }

    fun allowed(recipe: Recipe, request: Request): Boolean {
        val trustedSource = recipe.source.startsWith("https://")
        if (!trustedSource || request.region !in recipe.regions || request.period !in recipe.periods ||
            WorkoutMeals.normalizedDiet(request.diet) !in recipe.diets || recipe.alcohol != false
        ) return false
        if (request.phase == Phase.AFTER) {
            // After a workout, the recipe passes when either time is unknown, or when the meal is
            // at or after the workout time.
            return request.mealAt == null || request.workoutAt == null || !request.mealAt.isBefore(request.workoutAt)
        }
        val mealTime = request.mealAt ?: return false
        val workoutTime = request.workoutAt ?: return false
        val gapSeconds = Duration.between(mealTime, workoutTime).seconds
        // A zero or negative gap means the meal is not before the workout, so before-phase
        // requests reject it.
        if (gapSeconds <= 0) return false
        val fourHours = gapSeconds <= Duration.ofHours(4).seconds
        // A three-hour gap makes fourHours true and twoHours false.
        val twoHours = gapSeconds <= Duration.ofHours(2).seconds
        // A workout counts as long when it is demanding or known to last at least 60 minutes.
        val long = request.demanding || (request.durationMinutes?.takeIf { it.isFinite() } ?: 0.0) >= 60
        // Meals more than four hours before the workout have no further restrictions.
        if (!fourHours) return true
        // With a 90-minute gap, only CARBOHYDRATE_SNACK passes. With a three-hour gap and a short
        // workout, any fuel passes, UNKNOWN included, as long as the three flags are false.
        return recipe.highFat == false && recipe.highFibre == false && recipe.spicy == false &&
            !(twoHours && recipe.fuel != Fuel.CARBOHYDRATE_SNACK) &&
            (!long || recipe.fuel in setOf(Fuel.CARBOHYDRATE_MEAL, Fuel.CARBOHYDRATE_SNACK))
    }

    /** Drops disliked recipes and returns at most two, starting with a liked one when there is one. */
    fun select(
        recipes: List<Recipe>,
        request: Request,
        ratings: Map<String, Int>,
        seed: Long,
    ): List<Recipe> {
        // A rating of -1 excludes a recipe, and a missing rating counts as neutral. distinctBy
        // keeps the first recipe for each id.
        val eligible = recipes.filter { ratings[it.id] != -1 && allowed(it, request) }
            .distinctBy { it.id }
        fun List<Recipe>.rotated(): List<Recipe> {
            if (isEmpty()) return this
            // floorMod keeps the shift between 0 and size-1 even for a negative seed. For example,
            // seed -1 on [a,b,c] shifts by 2 and gives [c,a,b].
            val amount = Math.floorMod(seed, size.toLong()).toInt()
            return drop(amount) + take(amount)
        }
        val likedPool = eligible.filter { ratings[it.id] == 1 }.rotated()
        val neutralPool = eligible.filter { ratings[it.id] != 1 }.rotated()
        // The order is first liked, first neutral, the other neutrals, then the other liked. So
        // two liked recipes come back only when no neutral one is eligible.
        return (likedPool.take(1) + neutralPool.take(1) + neutralPool.drop(1) + likedPool.drop(1)).take(2)
    }
}
