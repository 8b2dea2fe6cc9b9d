package ru.selmevo.healthconnectinspector

import android.content.Context
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import java.util.WeakHashMap

object UiLocalizer {
    /**
     * Weak keys let marked views be collected, and all access locks the map because WeakHashMap is
     * not thread-safe.
     */
    private val protectedText = WeakHashMap<View, Boolean>()

    fun ui(value: String): String {
        val appContext = context
        return if (appContext == null) value else uiText(appContext, value) ?: value
    }

    /**
     * Использует уже существующий русский текст как ключ словаря. Если перевод отсутствует,
     * функция возвращает русский текст при russianFallback, иначе английский.
     */
    fun ui(russian: String, english: String, russianFallback: Boolean): String {
        val appContext = context
        val dictionary = if (appContext == null) null else uiText(appContext, russian)
        return dictionary ?: if (russianFallback) russian else english
    }

    /**
     * Перевод на явно заданный язык через контекст приложения, без Activity context.
     */
    fun forCode(language: String, value: String): String {
        val appContext = context
        return if (appContext == null) value else forLanguage(appContext, language, value) ?: value
    }

    fun choose(language: String, russian: String, english: String): String {
        val appContext = context
        val dictionary = if (appContext == null) null else forLanguage(appContext, language, russian)
        // Any code other than "ru" falls back to the English text.
        return dictionary ?: if (language == "ru") russian else english
    }

    private lateinit var applicationContext: Context
    @Volatile private var phrases: UiPhraseCatalog? = null
    private val languageOrder = listOf("en", "zh", "es", "ar", "pt", "id", "fr", "ja", "ru", "de")

    /**
     * Null until initialize runs, so ui, forCode and choose return their input untranslated
     * instead of failing.
     */
    private val context: Context?
        get() = if (::applicationContext.isInitialized) applicationContext else null

    fun initialize(context: Context) {
        // Keeping only the application context avoids holding an Activity in this singleton.
        applicationContext = context.applicationContext
    }

    /**
     * Double-checked load: the volatile field lets later calls skip the lock, and the asset is
     * parsed at most once per process. If parsing throws, phrases stays null and the next call
     * retries.
     */
    private fun catalog(context: Context): UiPhraseCatalog = phrases ?: synchronized(this) {
        phrases ?: run {
            val json = context.applicationContext.assets.open("ui_translations.json")
                .bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
            val loaded = json.keys().asSequence().associateWith { key ->
                val item = json.getJSONObject(key)
                // Every entry must hold all ten language codes, since getString throws
                // JSONException on a missing one and the whole catalog then fails to load.
                languageOrder.associateWith(item::getString)
            }
            UiPhraseCatalog(loaded).also { phrases = it }
        }
    }

    fun text(context: Context, russian: String): String = forLanguage(context, AppLanguage.currentCode(context), russian) ?: russian
    fun forLanguage(context: Context, language: String, value: String): String? = catalog(context).exact(language, value)

    fun format(context: Context, template: String, vararg arguments: Any?): String =
        catalog(context).format(AppLanguage.currentCode(context), template, *arguments)

    fun uiText(context: Context, value: String): String? = catalog(context).ui(AppLanguage.currentCode(context), value)

    /**
     * Отмечает представление, текст которого не должен переводиться при обходе дерева.
     */
    fun preserveText(view: View) {
        synchronized(protectedText) { protectedText[view] = true }
    }

    private fun translateValue(context: Context, value: String): String = text(context, value)

    /** Рекурсивно переводит текст, подсказки и contentDescription в дереве представлений. */
    fun localizeTree(view: View, context: Context) {
        // A preserved view returns before the recursion below, so its whole subtree stays
        // untranslated.
        if (synchronized(protectedText) { protectedText[view] == true }) return
        if (view is TextView) {
            val current = view.text?.toString().orEmpty()
            val replacement = translateValue(context, current)
            // Текст поля ввода не заменяется, чтобы не перетереть введённое значение,
            // а Span-текст не заменяется, чтобы не потерять его форматирование.
            if (view !is EditText && replacement != current && view.text !is Spanned) {
                view.text = replacement
            }
            val currentHint = view.hint?.toString().orEmpty()
            val translatedHint = translateValue(context, currentHint)
            if (translatedHint != currentHint) view.hint = translatedHint
        }
        view.contentDescription?.toString()?.let { description ->
            val translated = translateValue(context, description)
            if (translated != description) view.contentDescription = translated
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) localizeTree(view.getChildAt(index), context)
    }
}
