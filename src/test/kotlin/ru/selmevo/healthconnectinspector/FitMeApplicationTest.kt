package ru.selmevo.healthconnectinspector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.selmevo.standin.AndroidKeyStoreStandIn

/** The start as Android makes it: Robolectric creates FitMeApplication from the project's manifest. */
@RunWith(RobolectricTestRunner::class)
class FitMeApplicationTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun keyStore() = AndroidKeyStoreStandIn.install()

        private val handler = Thread.getDefaultUncaughtExceptionHandler()

        // The application's crash reporter ends the process on an uncaught exception; later tests run on.
        @JvmStatic
        @AfterClass
        fun restoreCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    @Test
    fun theApplicationSetsUpItsSingletons() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FitMeApplication)
        assertFalse(AuthSession.isSignedIn)
        // The localizer and the exercise catalogue were initialised with the application.
        assertEquals(AppLanguage.currentCode(app), app.getSharedPreferences("fitme360_language", 0).getString("preferred_language", null))
        AppLanguage.save(app, "en")
        assertEquals("Save", UiLocalizer.ui("Сохранить"))
        assertTrue(ProductionExerciseCatalog.all().isNotEmpty())
    }
}
