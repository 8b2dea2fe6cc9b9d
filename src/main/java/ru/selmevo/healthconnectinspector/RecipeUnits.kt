/*
 * Rewrites English unit words inside a quantity string into the abbreviation for the target
 * language. A single regex finds the unit words, a when folds each spelling into a canonical key,
 * and that key picks a column from the rows table. The column index comes from the language's
 * position in MealStrings.languages.
 */
package ru.selmevo.healthconnectinspector

import java.util.Locale

/** Display-only localization of canonical recipe numeric units. */
object RecipeUnits {
    /**
     * Column i of each row belongs to the language at index i of MealStrings.languages, so the two
     * orders must stay aligned.
     */
    private val rows = mapOf(
        "cup" to "cup|杯|taza|كوب|xícara|cangkir|tasse|カップ|чашки|Tasse",
        "tbsp" to "tbsp|汤匙|cda|ملعقة كبيرة|colher de sopa|sdm|c. à soupe|大さじ|ст. л.|EL",
        "tsp" to "tsp|茶匙|cdta|ملعقة صغيرة|colher de chá|sdt|c. à café|小さじ|ч. л.|TL",
        "oz" to "oz|盎司|oz|أونصة|oz|oz|oz|オンス|унц.|oz",
        "fl oz" to "fl oz|液量盎司|fl oz|أونصة سائلة|fl oz|fl oz|fl oz|液量オンス|жидк. унц.|fl oz",
        "lb" to "lb|磅|lb|رطل|lb|lb|lb|ポンド|фунт.|lb",
        "inch" to "in|英寸|pulg|بوصة|pol|inci|po|インチ|дюйм.|Zoll",
        "g" to "g|克|g|غ|g|g|g|g|г|g",
        "kg" to "kg|千克|kg|كغ|kg|kg|kg|kg|кг|kg",
        "mL" to "mL|毫升|ml|مل|ml|ml|ml|mL|мл|ml",
        "L" to "L|升|l|لتر|l|l|l|L|л|l",
        "cm" to "cm|厘米|cm|سم|cm|cm|cm|cm|см|cm",
    ).mapValues { it.value.split('|') }

    fun localize(value: String, language: String): String {
        // An unknown language gives -1, which is raised to 0 so the first column is used.
        val index = MealStrings.languages.indexOf(language).coerceAtLeast(0)
        // The lookarounds stop a unit from matching inside a word, so the "g" in "egg" is left
        // alone. Longer alternatives come before shorter ones, so "fl oz" wins over "oz".
        return value.replace(Regex(
            "(?<!\\p{L})(?:fluid\\s+ounces?|fl\\.?\\s*oz\\.?|degrees?\\s*F(?:ahrenheit)?|" +
                "tablespoons?|teaspoons?|millilit(?:er|re)s?|kilograms?|grams?|" +
                "lit(?:er|re)s?|pounds?|ounces?|inches|inch|cups?|tbsp\\.?|tsp\\.?|" +
                "lbs?\\.?|oz\\.?|kg|mL|cm|g|L)(?!\\p{L})",
            RegexOption.IGNORE_CASE,
        )) { match ->
            val key = match.value.lowercase(Locale.ROOT).replace(".", "").let {
                // Order matters. "fl oz." lowercases and loses its dots to "fl oz", which maps to
                // "fl oz" before the plain "oz" check is reached.
                when {
                    it.startsWith("fluid") || it.startsWith("fl") -> "fl oz"
                    it.startsWith("degree") -> "°F"
                    it.startsWith("table") || it == "tbsp" -> "tbsp"
                    it.startsWith("tea") || it == "tsp" -> "tsp"
                    it.startsWith("cup") -> "cup"
                    it.startsWith("pound") || it.startsWith("lb") -> "lb"
                    it.startsWith("ounce") || it == "oz" -> "oz"
                    it.startsWith("inch") -> "inch"
                    it.startsWith("millilit") || it == "ml" -> "mL"
                    it.startsWith("kilogram") || it == "kg" -> "kg"
                    it.startsWith("gram") || it == "g" -> "g"
                    it.startsWith("lit") || it == "l" -> "L"
                    else -> it
                }
            }
            // Fahrenheit is returned unchanged. A key with no row keeps the matched text.
            if (key == "°F") "°F" else rows[key]?.get(index) ?: match.value
        }
    }
}
