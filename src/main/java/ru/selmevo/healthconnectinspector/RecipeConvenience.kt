/*
 * Keeps each user's recipe convenience filters as a JSON object in MealFeedbackStore preferences
 * and checks recipe ids against them. `read` parses the stored object into `Filters`, and `show`
 * builds a checkbox dialog from those values and writes them back on save. `allowed` compares the
 * filters with the hand-entered `reviewed` facts table and a caller-supplied budget flag.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

object RecipeConvenience {
    data class Facts(
        val ingredients: Int,
        val noOven: Boolean,
        val allergens: Set<String>,
        val minutes: Int? = null
    )

    data class Filters(
        val quick: Boolean = false,
        val budget: Boolean = false,
        val few: Boolean = false,
        val noOven: Boolean = false,
        val avoid: Set<String> = emptySet()
    )

    /**
     * Keys here are bare, and `reviewed` exposes them with a prefix added, so lookups must use the
     * prefixed form.
     */
    private val base = mapOf(
        "millet" to Facts(5, true, setOf("milk")), "116111" to Facts(3, true, setOf("milk", "gluten")),
        "26889" to Facts(7, true, setOf("milk", "gluten")), "72000" to Facts(6, false, setOf("milk", "egg")),
        "150814" to Facts(12, false, setOf("milk", "egg", "sesame")), "81171" to Facts(15, true, setOf("milk", "gluten")),
        "147257" to Facts(5, true, setOf("milk", "egg")), "6995" to Facts(8, true, emptySet()),
        "104325" to Facts(8, true, emptySet()), "141805" to Facts(11, false, setOf("fish")),
        "103454" to Facts(6, true, emptySet()), "146723" to Facts(6, true, setOf("milk")),
        "74182" to Facts(5, true, setOf("egg", "gluten")), "94626" to Facts(7, true, setOf("egg", "gluten")),
        "72492" to Facts(6, true, setOf("milk", "egg", "gluten")), "62068" to Facts(6, true, emptySet()),
        "136385" to Facts(8, false, setOf("milk", "fish")), "128791" to Facts(6, true, setOf("egg")),
        "129894" to Facts(8, true, emptySet()), "126241" to Facts(5, true, setOf("milk", "gluten")),
        "154081" to Facts(4, true, setOf("milk"))
    )
    /**
     * For example, "millet" becomes "published_calculated_ru_millet". Only the omelet entry sets
     * minutes (13), so it is the only id in this table that can pass the quick filter.
     */
    val reviewed = base.mapKeys { "published_calculated_ru_${it.key}" } + mapOf(
        "published_myplate_veggie-omelet-mug" to Facts(7, true, setOf("milk", "egg"), 13),
        "published_myplate_yogurt-fruit-salad" to Facts(5, true, setOf("milk"))
    )
    /**
     * This order sets both the order of the allergen checkboxes and the JSON keys that `read`
     * collects into `avoid`.
     */
    private val allergens = listOf("milk", "egg", "gluten", "nuts", "soy", "fish", "sesame")

    // A recipe without reviewed facts passes only when no fact-based filter is on.
    fun allowed(id: String, simple: Boolean, filters: Filters): Boolean {
        val facts = reviewed[id]
        // The budget check ignores facts and relies on `simple`. With `few` on,
        // "published_calculated_ru_116111" (3 ingredients) passes, while
        // "published_calculated_ru_81171" (15) fails. With `avoid` = {"fish"}, the "…141805" entry
        // fails because its allergens share "fish".
        return (!filters.budget || simple) && (!filters.quick || facts?.minutes != null && facts.minutes <= 15) &&
            (!filters.few || facts != null && facts.ingredients <= 5) &&
            (!filters.noOven || facts != null && facts.noOven) &&
            (filters.avoid.isEmpty() || facts != null && facts.allergens.intersect(filters.avoid).isEmpty())
    }

    fun read(context: Context, user: Long): Filters {
        val stored = MealFeedbackStore.preferences(context).getString("user:$user:convenience", "{}") ?: "{}"
        // Malformed stored text falls back to an empty object, so every filter reads as off.
        val item = runCatching {
            JSONObject(stored)
        }.getOrDefault(JSONObject())
        // optBoolean gives false for absent keys. Allergens are stored as top-level booleans next
        // to the four filter flags.
        return Filters(item.optBoolean("quick"), item.optBoolean("budget"), item.optBoolean("few"), item.optBoolean("noOven"),
            allergens.filter(item::optBoolean).toSet())
    }

    fun show(context: Context, user: Long, done: () -> Unit) {
        val current = read(context, user)
        // Insertion order keeps the saved keys in the same order as the boxes, and each key
        // matches what `read` looks up.
        val boxes = linkedMapOf<String, CheckBox>()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(20, 12, 20, 12) }
        // Each call registers the box under its key and appends it to `root`, so call order fixes
        // the layout.
        fun box(key: String, checked: Boolean) = CheckBox(context).apply {
            text = ProgressStrings.text(context, key); isChecked = checked
            // 48 density-independent pixels, converted to pixels.
            minHeight = (48 * resources.displayMetrics.density).toInt(); boxes[key] = this; root.addView(this)
        }
        box("quick", current.quick); box("budget", current.budget); box("few", current.few); box("noOven", current.noOven)
        root.addView(TextView(context).apply { text = ProgressStrings.text(context, "avoid"); textSize = 17f })
        allergens.forEach { box(it, it in current.avoid) }
        root.addView(TextView(context).apply { text = ProgressStrings.text(context, "allergyNote"); textSize = 12f })
        FitMeDialogBuilder(context).setTitle(ProgressStrings.text(context, "filters"))
            .setView(ScrollView(context).apply { addView(root) })
            .setNegativeButton(ProgressStrings.text(context, "cancel"), null)
            .setPositiveButton(ProgressStrings.text(context, "save")) { _, _ ->
                // Saves only if the same user is still signed in.
                if (AuthSession.user?.id == user) {
                    // Every box is written, so the saved object fully replaces the previous one
                    // rather than merging with it.
                    val item = JSONObject(); boxes.forEach { (key, view) -> item.put(key, view.isChecked) }
                    MealFeedbackStore.preferences(context).edit().putString("user:$user:convenience", item.toString()).apply(); done()
                }
            }.show()
    }
}
