/*
 * Orders pairs by their String label alone, in case-sensitive natural order, ignoring the first
 * component.
 */
package ru.selmevo.healthconnectinspector

import kotlin.Pair
import kotlin.comparisons.compareValues

class RecipeNameComparator<T> : Comparator<Pair<T, String>> {
    override fun compare(left: Pair<T, String>, right: Pair<T, String>): Int =
        compareValues(left.second, right.second)
}
