/*
 * Loads the exercise list from a bundled JSON asset once and answers id lookups from that cached
 * list. `initialize` must run first: until a context is stored, `all()` returns an empty list
 * without caching it, so a later call still loads the file. `guide` first asks the loaded
 * movements, then the core entries of `ExerciseCatalog`.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ProductionExerciseCatalog {
    private var app: Context? = null
    /**
     * Parsed catalog, null until a parse finishes; every later call returns this same list.
     */
    private var loaded: List<CatalogMovement>? = null
    private val staticHolds = setOf("forearm_plank", "side_plank", "reverse_plank")
    /**
     * Catalog ids whose core guide entry uses a different id.
     */
    private val mediaAliases = mapOf(
        "push_up" to "pushup",
        "wall_push_up" to "wall_pushup",
        "forearm_plank" to "plank"
    )

    fun initialize(context: Context) {
        app = context.applicationContext
        ExerciseReferenceTranslations.initialize(context)
    }

    @Synchronized
    fun all(): List<CatalogMovement> {
        loaded?.let { return it }
        // Without a stored context nothing is cached, so the next call after `initialize` still
        // reads the asset.
        val context = app ?: return emptyList()
        // A missing asset or malformed JSON throws here; `loaded` stays null, so the next call
        // tries again.
        val text = context.assets.open("catalog/exercises_v5.json").bufferedReader().use { it.readText() }
        val array = JSONObject(text).getJSONArray("exercises")
        return (0 until array.length()).map { index ->
            val row = array.getJSONObject(index)
            val id = row.getString("id")
            CatalogMovement(
                id = id,
                nameRu = row.getString("name_ru"),
                nameEn = row.getString("name_en"),
                category = row.getString("category"),
                equipment = row.strings("equipment"),
                // Static holds are always measured by time.
                metric = if (id in staticHolds) "duration" else row.getString("metric"),
                tempo = row.optString("tempo_default"),
                unilateral = row.optBoolean("unilateral"),
                alternatives = row.strings("alternatives"),
                status = row.optString("status"),
                instructions = row.strings("instructions_ru"),
                errors = row.strings("common_errors_ru")
            )
        }.also { loaded = it }
    }

    /**
     * Linear scan; the first match wins if ids repeat.
     */
    fun find(id: String): CatalogMovement? = all().firstOrNull { it.id == id }

    /**
     * Falls back when the id is absent or its guide is null, e.g. "push_up" then looks up
     * "pushup".
     */
    fun guide(id: String): ExerciseGuideEntry? =
        find(id)?.guide() ?: ExerciseCatalog.coreEntries.firstOrNull { it.id == (mediaAliases[id] ?: id) }

    private fun JSONObject.strings(name: String): List<String> {
        // An absent or non-array key yields an empty list instead of throwing.
        val array: JSONArray = optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).map { array.getString(it) }
    }
}
