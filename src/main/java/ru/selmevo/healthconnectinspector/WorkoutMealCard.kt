/*
 * Builds a vertical card of meal advice for one workout, and rebuilds it in place whenever a meal
 * time is chosen. The constructor loads the language, the user's ratings store, the published
 * recipes and the user's convenience filters once, then calls show. show clears body and refills
 * it. For the after-workout meal it first lists the WorkoutMeals suggestions with portions and
 * reasons. It then adds the published recipes picked by PublishedMeals.select, followed by a
 * searchable list of every published recipe. Each row's like and dislike buttons write to the
 * ratings store, and tapping a title opens a dialog with the recipe's text.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.time.LocalDateTime
import kotlin.jvm.internal.Ref

/**
 * Meals around a workout. After it: the day's two dishes with their portions and cooking, then the
 * published recipes that suit the meal, each with like/dislike, and a search of the rest. A planned
 * workout also offers the meal 3 h or 1 h before its start.
 */
class WorkoutMealCard(private val activity: Activity, user: Long, private val workout: WorkoutMeals.Context) : LinearLayout(activity) {
    /**
     * Rounds to the nearest pixel: 6 dp at density 2.625 is 15.75, plus 0.5 gives 16.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private val language = AppLanguage.currentCode(activity)
    private val feedback = MealFeedbackStore.forUser(activity, user)
    private val recipes = PublishedMeals.load(activity)
    private val filters = RecipeConvenience.read(activity, user)
    /**
     * Holds everything show rebuilds; the planned-workout buttons added above it stay in place
     * across rebuilds.
     */
    private val body = LinearLayout(activity).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        WorkoutDisclosureCardStyle.apply(this)
        if (workout.planned) {
            addView(label(PublishedMealStrings.text("chooseMeal", language), 14f))
            addView(LinearLayout(activity).apply {
                // Each pair is a button text key and the hours before the start that show
                // receives; null stands for the meal after the workout, and weight 1 gives the
                // three buttons equal widths.
                listOf("after" to null, "before3" to 3L, "before1" to 1L).forEach { (key, hours) ->
                    addView(Button(activity).apply {
                        text = PublishedMealStrings.text(key, language)
                        isAllCaps = false
                        StandardUi.dialogActionButton(this, true)
                        setOnClickListener { show(hours) }
                    }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }
        addView(body)
        // The card always opens on the after-workout meal, for planned and finished workouts
        // alike.
        show(null)
    }

    /** The card for the meal [hoursBefore] the start, or after the workout when null. */
    private fun show(hoursBefore: Long?) {
        body.removeAllViews()
        val profile = AuthSession.user
        val ratings = feedback.ratings()
        // After a finished workout the meal is now; a planned one eats at its planned end.
        val mealAt = if (hoursBefore == null) (if (workout.planned) workout.endsAt else LocalDateTime.now())
        else workout.startsAt?.minusHours(hoursBefore)
        // The period comes from the meal time, or from now when the start is unknown: e.g. 3 h
        // before an 18:30 start gives 15:30. The anchor is the end for the after-meal and the
        // start for the before-meal, and missing profile fields default to omnivore and maintain.
        val request = MealEligibility.Request(
            MealEligibility.defaultRegion(language), MealEligibility.periodAt((mealAt ?: LocalDateTime.now()).toLocalTime()),
            profile?.dietType ?: "omnivore", if (hoursBefore == null) MealEligibility.Phase.AFTER else MealEligibility.Phase.BEFORE,
            mealAt, if (hoursBefore == null) workout.endsAt else workout.startsAt, workout.minutes,
            PublishedMeals.demanding(workout), profile?.nutritionGoal ?: "maintain",
        )
        // WorkoutMeals suggestions appear only for the after-workout meal; the before-workout
        // choices show published recipes alone.
        if (hoursBefore == null) {
            body.addView(label(MealStrings.text("heading", language), 18f, 700))
            body.addView(label(MealStrings.text("choice", language), 14f))
            WorkoutMeals.suggest(workout, request.goal, request.diet, ratings).forEach { suggestion ->
                val recipe = WorkoutMeals.recipes.first { it.id == suggestion.id }
                val title = MealStrings.recipeTitle(recipe, language)
                body.addView(row(suggestion.id, title) {
                    StandardMessageDialog.show(activity, title, MealCooking.text(recipe, language), FitMeDialogBuilder.closeText(activity)) {}
                })
                body.addView(label(MealStrings.text("portion", language) + "\n" + suggestion.portions.joinToString("\n") {
                    "${MealStrings.text(it.food, language)} — ${it.grams} ${MealStrings.text("grams", language)}"
                }, 14f))
                body.addView(label(MealStrings.text("why", language) + ": " + MealStrings.text(suggestion.reason, language) + " " +
                    MealStrings.text(suggestion.goal, language), 14f))
            }
        }
        body.addView(label(PublishedMealStrings.text("heading", language), 18f, 700))
        // A before-workout meal without a known start gets this note, while the selection below
        // still uses the current time of day for its period.
        if (hoursBefore != null && workout.startsAt == null) body.addView(label(PublishedMealStrings.text("unknown", language), 14f))
        // The day number varies the choice from one day to the next.
        val chosen = PublishedMeals.select(recipes.filter { RecipeConvenience.allowed(it.id, it.simpleRussian, filters) }, request, ratings, workout.date.toEpochDay())
        // When no recipe survives the filters and the selection, an empty-state line stands in for
        // the list.
        if (chosen.isEmpty()) body.addView(label(PublishedMealStrings.text("empty", language), 14f))
        chosen.forEach { recipe ->
            body.addView(row(recipe.id, "${recipe.title(language)} · ${recipe.kcal.toInt()} ${UiLocalizer.ui("ккал")}") { showRecipe(recipe) })
            body.addView(label(CompactMealStrings.text("purpose", language) + ": " + RecipeMealStrings.purpose(recipe, request, language), 14f))
        }
        // Any other recipe, found by name.
        body.addView(label(RecipeMealStrings.text("browse", language), 16f, 700))
        // The search list covers every published recipe and ignores the convenience filters
        // applied above.
        val rows = recipes.map { it to it.title(language) }
        // The holder starts with every row and is passed to the watcher. The click handler reads
        // element at tap time, so a position is resolved against whatever list the holder has
        // then.
        val filtered = Ref.ObjectRef<List<Pair<PublishedMeals.Recipe, String>>>().apply { element = rows }
        val adapter = MealChoiceAdapter(rows.map { it.second }, this, activity)
        val search = EditText(activity).apply { hint = RecipeMealStrings.text("search", language) }
        search.addTextChangedListener(RecipeFilterWatcher(filtered, rows, adapter))
        body.addView(search, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        body.addView(ListView(activity).apply {
            this.adapter = adapter
            setOnItemClickListener { _, _, position, _ -> showRecipe(filtered.element[position].first) }
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(200)))
        body.addView(label(MealStrings.text("notice", language) + "\n" + MealStrings.text("local_feedback", language), 12f))
    }

    /**
     * The default weight 400 gives regular text; headings pass 700.
     */
    private fun label(text: String, size: Float, weight: Int = 400) = TextView(activity).apply {
        this.text = text
        textSize = size
        setTextColor(activity.getColor(R.color.brand_ink))
        AppTypography.applyTypeface(this, weight)
        setPadding(0, dp(6), 0, 0)
    }

    /**
     * id is the key the rating is stored under. Only the title text opens the recipe, while the
     * two 48 dp buttons rate it with 1 or −1.
     */
    private fun row(id: String, title: String, open: () -> Unit) = LinearLayout(activity).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
        addView(label(title, 16f).apply { setOnClickListener { open() } }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        listOf(Triple("👍", "like", 1), Triple("👎", "dislike", -1)).forEach { (mark, key, rating) ->
            addView(Button(activity).apply {
                text = mark
                contentDescription = MealStrings.text(key, language)
                background = null
                // This handler only stores the rating and does not call show, so the card is not
                // rebuilt by a tap.
                setOnClickListener { feedback.rate(id, rating) }
            }, LayoutParams(dp(48), dp(48)))
        }
    }

    private fun showRecipe(recipe: PublishedMeals.Recipe) {
        val copy = RecipeCopy.get(activity, recipe.id, language, metric = true)
        // A blank section becomes an empty string, and the filter below drops it, so no heading
        // appears without content.
        fun part(key: String, text: String) = if (text.isBlank()) "" else RecipeMealStrings.text(key, language) + "\n" + text
        StandardMessageDialog.show(
            activity, copy.title,
            listOf(
                copy.description,
                part("serving", copy.serving),
                PublishedMealStrings.text("nutrition", language) + "\n" +
                    "${recipe.kcal.toInt()} · ${recipe.protein.toInt()} / ${recipe.fat.toInt()} / ${recipe.carbs.toInt()}",
                part("ingredients", copy.ingredients.joinToString("\n")),
                part("method", copy.steps.joinToString("\n")),
                if (copy.methodComplete) "" else RecipeMealStrings.text("incomplete", language),
                part("recipeSource", recipe.eligibility.source),
                RecipeMealStrings.text("notice", language),
            ).filter { it.isNotBlank() }.joinToString("\n\n"),
            FitMeDialogBuilder.closeText(activity),
        ) {}
    }
}
