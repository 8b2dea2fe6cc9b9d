package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.Instant
import kotlin.jvm.internal.Ref

/** After a workout: two published recipes that suit it, each with like/dislike, and a search of the rest. */
class WorkoutMealCard(private val activity: Activity, session: GuidedWorkoutSession) : LinearLayout(activity) {
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    init {
        orientation = VERTICAL
        WorkoutDisclosureCardStyle.apply(this)
        val language = AppLanguage.currentCode(activity)
        val profile = AuthSession.user
        val feedback = MealFeedbackStore.forUser(activity, session.user)
        val recipes = PublishedMeals.load(activity)
        val now = LocalDateTime.now()
        val started = runCatching { LocalDateTime.ofInstant(Instant.parse(session.startedAt), ZoneId.systemDefault()) }.getOrNull()
        val minutes = session.clock.workMillis() / 60_000.0
        val workout = WorkoutMeals.Context(LocalDate.now(), session.workout.type, minutes, session.workout.intensity, session.workout.target)
        val request = MealEligibility.Request(
            MealEligibility.defaultRegion(language), MealEligibility.periodAt(now.toLocalTime()),
            profile?.dietType ?: "omnivore", MealEligibility.Phase.AFTER, now, started, minutes,
            PublishedMeals.demanding(workout), profile?.nutritionGoal ?: "maintain",
        )
        addView(TextView(activity).apply {
            text = UiLocalizer.ui("Что поесть после тренировки")
            textSize = 18f
            setTextColor(activity.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, 700)
        })
        // The day number varies the choice from one day to the next.
        PublishedMeals.select(recipes, request, feedback.ratings(), LocalDate.now().toEpochDay()).forEach { addView(row(it, language, feedback)) }
        // Any other recipe, found by name.
        val rows = recipes.map { it to it.title(language) }
        val filtered = Ref.ObjectRef<List<Pair<PublishedMeals.Recipe, String>>>().apply { element = rows }
        val adapter = MealChoiceAdapter(rows.map { it.second }, this, activity)
        val search = EditText(activity).apply { hint = UiLocalizer.ui("Найти блюдо") }
        search.addTextChangedListener(RecipeFilterWatcher(filtered, rows, adapter))
        addView(search, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        addView(ListView(activity).apply {
            this.adapter = adapter
            setOnItemClickListener { _, _, position, _ -> showRecipe(filtered.element[position].first, language) }
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(200)))
    }

    private fun row(recipe: PublishedMeals.Recipe, language: String, feedback: MealFeedback) = LinearLayout(activity).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
        addView(TextView(activity).apply {
            text = "${recipe.title(language)} · ${recipe.kcal.toInt()} ${UiLocalizer.ui("ккал")}"
            textSize = 16f
            setTextColor(activity.getColor(R.color.brand_ink))
            setOnClickListener { showRecipe(recipe, language) }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        listOf("👍" to 1, "👎" to -1).forEach { (mark, rating) ->
            addView(Button(activity).apply {
                text = mark
                background = null
                setOnClickListener { feedback.rate(recipe.id, rating) }
            }, LayoutParams(dp(48), dp(48)))
        }
    }

    private fun showRecipe(recipe: PublishedMeals.Recipe, language: String) {
        val copy = RecipeCopy.get(activity, recipe.id, language, metric = true)
        StandardMessageDialog.show(
            activity, copy.title,
            listOf(copy.description, copy.serving, copy.ingredients.joinToString("\n"), copy.steps.joinToString("\n"), recipe.eligibility.source)
                .filter { it.isNotBlank() }.joinToString("\n\n"),
            FitMeDialogBuilder.closeText(activity),
        ) {}
    }
}
