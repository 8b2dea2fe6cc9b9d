/*
 * Keeps one user's recipe ratings in a shared Storage under keys prefixed with user:<id>:. ratings
 * strips the prefix and keeps only 1 and -1, and clear writes null to each of this user's keys.
 */
package ru.selmevo.healthconnectinspector

/** Per-user meal ratings kept in a storage under a user-scoped key prefix. */
internal class MealFeedback(
    private val userId: Long,
    private val storage: Storage,
) {
    interface Storage {
        fun entries(): Map<String, Int>
        fun write(key: String, value: Int?)
    }

    /**
     * The trailing colon keeps user 1's prefix from matching user 12's keys.
     */
    val prefix = "user:$userId:"

    init {
        require(userId > 0)
    }

    fun ratings(): Map<String, Int> = storage.entries()
        .filterKeys { it.startsWith(prefix) }
        .mapKeys { (key, _) -> key.removePrefix(prefix) }
        .filterValues { it == 1 || it == -1 }

    fun rate(id: String, rating: Int) {
        require(WorkoutMeals.recipes.any { it.id == id } || PublishedMeals.containsId(id))
        require(rating in -1..1)
        // A rating of 0 writes null instead of 0. For example, rate("x", 0) for user 7 writes null
        // to user:7:x.
        storage.write(prefix + id, rating.takeIf { it != 0 })
    }

    fun clear() {
        storage.entries().keys
            .filter { it.startsWith(prefix) }
            .forEach { storage.write(it, null) }
    }
}
