package ru.selmevo.healthconnectinspector

/** Phrases by their Russian text, each with its text in every language code. */
class UiPhraseCatalog(private val entries: Map<String, Map<String, String>>) {
    fun exact(language: String, value: String): String? = entries[value]?.get(language)

    // Screen texts often carry padding spaces: the trimmed text is looked up and the padding kept.
    fun ui(language: String, value: String): String? {
        exact(language, value)?.let { return it }
        val trimmed = value.trim()
        if (trimmed.isEmpty() || trimmed == value) return null
        val translated = exact(language, trimmed) ?: return null
        return value.substring(0, value.indexOf(trimmed)) + translated + value.substring(value.indexOf(trimmed) + trimmed.length)
    }

    /** Translates the template, then puts each argument in place of its {index}. */
    fun format(language: String, template: String, vararg arguments: Any?): String =
        arguments.foldIndexed(exact(language, template) ?: template) { index, text, argument ->
            text.replace("{$index}", argument.toString())
        }
}
