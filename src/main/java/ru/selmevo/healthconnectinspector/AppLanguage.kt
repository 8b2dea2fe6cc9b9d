/*
 * Picks the interface language code from a saved preference or, failing that, from the system
 * locale list. Both sources are cut to their language part and must match one of the fixed
 * choices. Unmatched values fall back to "en". wrap turns the chosen code into a context with that
 * locale and layout direction. requestCode works without a caller context only after initialize
 * has stored the application context.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

object AppLanguage {
    private const val PREFERENCES = "fitme360_language"
    private const val KEY = "preferred_language"
    /**
     * Set only by initialize; until then requestCode skips the saved preference and uses
     * systemCode.
     */
    private var applicationContext: Context? = null
    internal var auditCode: String? = null

    val choices: List<AppLanguageChoice> = listOf(
        AppLanguageChoice("en", "English"),
        AppLanguageChoice("zh", "中文"),
        AppLanguageChoice("es", "Español"),
        AppLanguageChoice("ar", "العربية"),
        AppLanguageChoice("pt", "Português"),
        AppLanguageChoice("id", "Indonesia"),
        AppLanguageChoice("fr", "Français"),
        AppLanguageChoice("ja", "日本語"),
        AppLanguageChoice("ru", "Русский"),
        AppLanguageChoice("de", "Deutsch"),
    )

    private val supported = choices.map { it.code }.toSet()

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    /**
     * A stored value that no longer normalizes to a supported code is treated as absent, so the
     * system language wins.
     */
    fun currentCode(context: Context): String {
        val saved = context
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY, null)
            ?.normalized()
        return saved ?: systemCode()
    }

    fun requestCode(): String {
        val activeContext = applicationContext
        return activeContext?.let(::currentCode) ?: systemCode()
    }

    fun save(context: Context, code: String) {
        // Codes outside the supported set are stored as "en", so reads never see an unsupported
        // value.
        val normalized = code.normalized() ?: "en"
        context
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, normalized)
            .apply()
        // Changes only the JVM default locale; resources follow the new language only in contexts
        // built afterwards by wrap.
        Locale.setDefault(locale(normalized))
    }

    fun wrap(context: Context): Context {
        // Works on a copy so the caller's configuration is not mutated; setting the layout
        // direction gives "ar" right-to-left layouts.
        val configuration = Configuration(context.resources.configuration)
        val locale = locale(currentCode(context))
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    fun isRtl(context: Context): Boolean = currentCode(context) == "ar"

    fun systemCode(): String {
        val localeList = LocaleList.getDefault()
        // Returns the first entry in system preference order that maps to a supported code, e.g.
        // [uk-UA, de-DE] gives "de".
        for (index in 0 until localeList.size()) {
            localeList[index].toLanguageTag().normalized()?.let { return it }
        }
        return "en"
    }

    fun locale(code: String): Locale =
        if (code == "zh") Locale.SIMPLIFIED_CHINESE else Locale.forLanguageTag(code)

    private fun String.normalized(): String? {
        // Lowercases and keeps the text before the first hyphen: "PT-br" becomes "pt".
        val language = lowercase(Locale.ROOT).substringBefore('-')
        return language.takeIf { it in supported }
    }
}
