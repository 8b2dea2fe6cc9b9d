/*
 * Builds display-ready recipe text for a recipe id, language and metric flag from JSON asset
 * files. Per-language rows are parsed once and cached by language, and the shared quantities file
 * is parsed once on the first get call. get picks the recipe's row and its quantity block, then
 * resolve cuts imperial unit tails in metric mode, swaps each placeholder for its metric or
 * original value, and hands that value to RecipeUnits.localize.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Loads per-locale recipe copy and resolves shared quantity placeholders. */
object RecipeCopy {
    data class Copy(
        val title: String,
        val description: String,
        val serving: String,
        val yield: String,
        val ingredients: List<String>,
        val steps: List<String>,
        val methodComplete: Boolean,
        val nutritionNote: String = "",
    )

    /**
     * Keyed by the language after fallback, so every unknown language shares the "en" entry.
     */
    private val cache = mutableMapOf<String, JSONObject>()
    private var quantities: JSONObject? = null

    @Synchronized
    fun get(context: Context, id: String, language: String, metric: Boolean): Copy {
        // Normalized here as well as in rows, because resolve and RecipeUnits need the same
        // fallback language.
        val lang = if (language in MealStrings.languages) language else "en"
        val rows = rows(context, lang)
        val q = quantities ?: asset(context, "recipe_locales/quantities.json").also { quantities = it }
        // getJSONObject throws JSONException if the id is absent from the quantities file or from
        // the locale file.
        val qid = q.getJSONObject(id)
        val row = rows.getJSONObject(id)
        fun text(key: String) = resolve(row.getString(key), qid, metric, lang)
        return Copy(
            text("title"),
            text("description"),
            text("serving"),
            text("yield"),
            list(row, "ingredients", qid, metric, lang),
            list(row, "steps", qid, metric, lang),
            row.getBoolean("methodComplete"),
            resolve(row.optString("nutritionNote", ""), qid, metric, lang),
        )
    }

    /** Reads the locale row's methodComplete flag without resolving any text. */
    fun isComplete(context: Context, id: String, language: String): Boolean =
        rows(context, language).getJSONObject(id).getBoolean("methodComplete")

    // Unknown languages fall back to English.
    @Synchronized
    private fun rows(context: Context, language: String): JSONObject {
        val lang = if (language in MealStrings.languages) language else "en"
        return cache.getOrPut(lang) { asset(context, "recipe_locales/$lang.json") }
    }

    /**
     * Missing keys throw. Each array element is resolved on its own, and an empty array gives an
     * empty list.
     */
    private fun list(row: JSONObject, key: String, q: JSONObject, metric: Boolean, lang: String): List<String> {
        val a = row.getJSONArray(key)
        return (0 until a.length()).map { resolve(a.getString(it), q, metric, lang) }
    }

    private fun resolve(text: String, q: JSONObject, metric: Boolean, lang: String): String {
        // In metric mode, drop the "- unit" tail after quantities marked with extraUnit.
        var result = text
        // This must run before placeholder substitution, while the key text still appears in the
        // string. For example, "{{Q2}} – quarts water" becomes "{{Q2}} water" when {{Q2}} has
        // extraUnit.
        if (metric) q.keys().forEach { key ->
            if (q.getJSONObject(key).has("extraUnit")) {
                val tail = Regex(
                    "${Regex.escape(key)}\\s*[-–]?\\s*" +
                        "(?:quarts?|pints?|gallons?|feet|foot|кварт[а-я]*|пинт[а-я]*|галлон[а-я]*|" +
                        "фут[а-я]*|литр[а-я]*|л\\b|夸脱|品脱|加仑|升|" +
                        "クォート|パイント|ガロン|リットル|" +
                        "كوارت|كوار?ت|باينت|جالون|غالون|لتر|لترات|" +
                        "liter[s]?|litre[s]?|litro[s]?|Liter|Quart|Pint|Gallone[n]?|galon|pint|kuart)"
                )
                // The tail pattern is compiled again so that it ignores case.
                result = Regex(tail.pattern, RegexOption.IGNORE_CASE).replace(result, key)
            }
        }
        // The whole matched token, braces included, is used as the key in the recipe's quantity
        // block, so a token with no entry throws.
        var text = result.replace(Regex("""\{\{Q\d+\}\}""")) {
            val value = q.getJSONObject(it.value).getString(if (metric) "metric" else "original")
            RecipeUnits.localize(value, lang)
        }
        return text
    }

    /**
     * Reads the whole asset into memory; a missing path throws IOException from open.
     */
    private fun asset(context: Context, path: String) =
        JSONObject(context.assets.open(path).bufferedReader().use { it.readText() })
}
