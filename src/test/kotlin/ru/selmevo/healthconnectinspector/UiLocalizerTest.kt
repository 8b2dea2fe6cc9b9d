/*
 * Checks the lookups of UiLocalizer after a language is saved through AppLanguage. ui and text
 * follow the saved language, forCode takes the language as an argument, and text not in the tables
 * comes back unchanged.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UiLocalizerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun screenTextsFollowTheChosenLanguage() {
        UiLocalizer.initialize(context)
        AppLanguage.save(context, "de")
        // A screen text of the built-in tables, padded as layouts pad it, and a term.
        assertEquals("  Speichern ", UiLocalizer.ui("  Сохранить "))
        assertEquals("Ruhepuls", UiLocalizer.text(context, "Пульс покоя"))
        assertEquals("Exclude", UiLocalizer.forCode("en", "Исключить"))
        // Text absent from the tables is returned as it was.
        assertEquals("Неизвестный текст", UiLocalizer.ui("Неизвестный текст"))
        AppLanguage.save(context, "ru")
        // After switching back to Russian, the source text is returned unchanged.
        assertEquals("Сохранить", UiLocalizer.ui("Сохранить"))
    }
}
