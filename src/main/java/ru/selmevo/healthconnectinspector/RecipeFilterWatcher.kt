/*
 * Filters recipe rows as the user types. Each text change keeps the rows whose label contains the
 * trimmed query, ignoring case, and stores them in the shared Ref so the caller can map a list
 * position back to its recipe. It then refills the adapter with just the labels.
 */
package ru.selmevo.healthconnectinspector

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref
import kotlin.Pair

class RecipeFilterWatcher(
    private val filtered: Ref.ObjectRef<List<Pair<PublishedMeals.Recipe, String>>>,
    private val rows: List<Pair<PublishedMeals.Recipe, String>>,
    private val adapter: MealChoiceAdapter
) : TextWatcher {

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // A null or blank query becomes empty, and every label contains the empty string, so all
        // rows show again.
        val query = text?.toString().orEmpty().trim()
        filtered.element = rows.filter { (_, label) ->
            label.contains(query, ignoreCase = true)
        }
        // Clear then addAll keeps adapter positions in the same order as filtered.element.
        adapter.clear()
        adapter.addAll(filtered.element.map { it.second })
        adapter.notifyDataSetChanged()
    }

    override fun afterTextChanged(text: Editable?) = Unit
}
