/*
 * Loads a recipe catalogue from two asset JSON files once, caches it, and picks recipes for a meal
 * request. load parses each recipe, marks ids listed in the second file as simpleRussian, adds the
 * RUSSIA region to them, and validates everything before caching. containsId reads only the cache,
 * so it returns false until load has succeeded. select filters recipes by allowed rules, ratings
 * and the Russia restriction, narrows them by phase, workload or goal, then passes the rest to
 * MealEligibility.select and maps the chosen ids back to full recipes.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import org.json.JSONArray

/** Каталог опубликованных рецептов из assets и выбор блюд по запросу. */
object PublishedMeals {

    /** Рецепт: критерии выбора (id + [MealEligibility.Recipe]) + описание и пищевая ценность. */
    data class Recipe(
        val eligibility: MealEligibility.Recipe,
        val en: String,
        val ru: String,
        val author: String,
        val serving: String,
        val `yield`: String,
        val kcal: Double,
        val protein: Double,
        val fat: Double,
        val carbs: Double,
        /** Состав рецепта. */
        val ingredients: List<String> = emptyList(),
        /** Происхождение КБЖУ: по умолчанию "publisher", либо "calculated". */
        val nutritionKind: String = "publisher",
        /** Источники данных о пищевой ценности: пары (название, URL). */
        val nutritionSources: List<Pair<String, String>> = emptyList(),
        /** Рецепт из simple_russian_meals.json: для региона RUSSIA выбор ограничивается ими (кроме рецептов с оценкой 1). */
        val simpleRussian: Boolean = false,
    ) {
        val id get() = eligibility.id
        /**
         * Any language other than "ru" gets the English title, so "de" returns en.
         */
        fun title(language: String) = if (language == "ru") ru else en
    }

    /** Кэш рецептов, загруженных из assets/published_meals.json. */
    @Volatile private var cached: List<Recipe>? = null

    /** id рецепта есть в уже загруженном каталоге. */
    fun containsId(id: String): Boolean = cached?.any { it.id == id } == true

    /**
     * Concurrent first callers wait here, and later callers see the cached list. If parsing or a
     * require check throws, cached stays null, so the next call tries again.
     */
    @Synchronized
    fun load(context: Context): List<Recipe> = cached ?: run {
        val json = context.assets.open("published_meals.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(json)
        val cookSetToday = context.assets.open("simple_russian_meals.json")
            .bufferedReader().use { it.readText() }
            .let(::JSONArray)
            .let { cookSet -> (0 until cookSet.length()).map(cookSet::getString).toSet() }
        val loaded = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Returns a set, so repeated values in a JSON array collapse; a missing key throws.
            fun strs(key: String) = o.getJSONArray(key).let { a ->
                (0 until a.length()).map { idx -> a.getString(idx) }.toSet()
            }
            // org.json treats a missing key like JSON null, so absent flags become null and the
            // three states stay distinct.
            fun flag(key: String) = if (o.isNull(key)) null else o.getBoolean(key)
            // Regions join listed and implied ones: regions ["X"] with the id in the simple list
            // gives {X, RUSSIA}. Unknown enum names make valueOf throw.
            Recipe(
                eligibility = MealEligibility.Recipe(
                    o.getString("id"),
                    strs("regions").map { MealEligibility.Region.valueOf(it) }.toSet() +
                        if (o.getString("id") in cookSetToday)
                            setOf(MealEligibility.Region.RUSSIA) else emptySet(),
                    strs("periods").map { MealEligibility.Period.valueOf(it) }.toSet(),
                    strs("diets"),
                    o.getString("source"),
                    MealEligibility.Fuel.valueOf(o.getString("fuel")),
                    flag("highFat"),
                    flag("highFibre"),
                    flag("spicy"),
                    flag("alcohol"),
                    o.getDouble("protein"),
                ),
                en = o.getString("en"), ru = o.getString("ru"),
                author = o.getString("author"), serving = o.getString("serving"),
                `yield` = o.getString("yield"),
                kcal = o.getDouble("kcal"), protein = o.getDouble("protein"),
                fat = o.getDouble("fat"), carbs = o.getDouble("carbs"),
                ingredients = o.getJSONArray("ingredients").let { a ->
                    (0 until a.length()).map { idx -> a.getString(idx) }
                },
                nutritionKind = o.optString("nutritionKind", "publisher"),
                nutritionSources = o.optJSONArray("nutritionSources")?.let { a ->
                    (0 until a.length()).map { idx ->
                        a.getJSONObject(idx).let { it.getString("name") to it.getString("url") }
                    }
                } ?: emptyList(),
                simpleRussian = o.getString("id") in cookSetToday,
            )
        }
        // Ids must be unique because select maps chosen ids back to recipes.
        require(loaded.map(Recipe::id).distinct().size == loaded.size)
        // Every id in the simple-Russian list must name a loaded recipe.
        require(cookSetToday.all { id -> loaded.any { it.id == id } })
        // kcal must be finite and above zero. The source must match one of the accepted prefixes,
        // and the last two are accepted only when nutritionKind is "calculated".
        require(loaded.all { recipe ->
            recipe.kcal.isFinite() && recipe.kcal > 0 && (
                recipe.eligibility.source.startsWith(
                    "https://myplate-stg.kwaps.platform.usda.gov/recipes/",
                ) ||
                    recipe.eligibility.source.startsWith(
                        "https://www.bbcgoodfood.com/recipes/",
                    ) ||
                    recipe.nutritionKind == "calculated" && (
                        recipe.eligibility.source.startsWith(
                            "https://www.edimdoma.ru/retsepty/",
                        ) || recipe.eligibility.source ==
                            "https://food.ru/recipes/103454-salat-iz-beloi-fasoli-svekly-i-jabloka"
                    )
                )
        })
        // The cache is written only after all checks pass.
        loaded.also { cached = it }
    }

    /** Тренировка требовательная: не меньше 60 минут или интервальная/темповая/высокой интенсивности. */
    fun demanding(workout: WorkoutMeals.Context): Boolean =
        (workout.minutes?.takeIf { it.isFinite() } ?: 0.0) >= 60 ||
            listOf("interval", "tempo", "hiit", "high", "интервал", "темпов", "высок").any {
                // This is a substring match on the joined, lowercased text, so type "Run" with
                // intensity "High" counts. A NaN or missing duration counts as 0 minutes.
                it in "${workout.type} ${workout.intensity} ${workout.target}".lowercase()
            }

    /**
     * Фильтр по допустимости, оценкам и региону, затем предпочтение блюд по нагрузке или цели
     * и окончательный выбор через [MealEligibility.select].
     */
    fun select(
        recipes: List<Recipe>,
        request: MealEligibility.Request,
        ratings: Map<String, Int>,
        seed: Long,
    ): List<Recipe> {
        // The restriction applies only if the catalogue has at least one simpleRussian recipe, so
        // it cannot empty the list on its own.
        val cookSetToday = request.region == MealEligibility.Region.RUSSIA &&
            recipes.any(Recipe::simpleRussian)
        // A rating of -1 excludes a recipe, and an unrated recipe is kept. A rating of 1 lets a
        // non-simple recipe through in Russia mode.
        val eligible = recipes.filter {
            MealEligibility.allowed(it.eligibility, request) &&
                ratings[it.id] != -1 &&
                (!cookSetToday || it.simpleRussian || ratings[it.id] == 1)
        }
        // Кроме фазы BEFORE: сперва нагрузка, затем цель набора или снижения веса.
        val byContext = when {
            // BEFORE skips all narrowing, and a demanding workout takes precedence over the goal.
            request.phase == MealEligibility.Phase.BEFORE -> eligible
            // A recipe with protein 18 and carbs 25 fails this test. If no recipe passes, the full
            // eligible list is kept.
            request.demanding -> eligible.preferOr { it.protein >= 15 && it.carbs >= 30 }
            request.goal == "gain" -> eligible.preferOr { it.protein >= 20 && it.kcal >= 300 }
            request.goal == "lose" -> eligible.preferOr { it.protein >= 15 && it.kcal <= 450 }
            else -> eligible
        }
        // Only ids are compared, so the order of the result follows byContext, not the order
        // MealEligibility.select returns.
        val chosenIds = MealEligibility.select(
            byContext.map { it.eligibility }, request, ratings, seed,
        ).map { it.id }.toSet()
        return byContext.filter { it.id in chosenIds }
    }

    /** Предпочесть рецепты, подходящие под условие; если таких нет — исходный список. */
    private inline fun List<Recipe>.preferOr(
        predicate: (Recipe) -> Boolean,
    ): List<Recipe> = filter(predicate).ifEmpty { this }
}
