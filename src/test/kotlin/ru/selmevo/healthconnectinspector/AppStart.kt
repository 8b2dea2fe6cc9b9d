package ru.selmevo.healthconnectinspector

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.standin.AndroidKeyStoreStandIn
import ru.selmevo.standin.NoCredentialProviderShadow
import ru.selmevo.standin.StandInBackend

/**
 * The start, not a test (its name keeps it out of `mvn test`): the stand-in backend comes up, then
 * Android's launch of MainActivity runs under Robolectric, and the screen the user sees is printed.
 * Run with `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [NoCredentialProviderShadow::class])
class AppStart {
    @Test
    fun start() {
        val backend = StandInBackend.start()
        System.setProperty("fitme.api.base.url", backend.baseUrl)
        // What FitMeApplication and the startup provider set up, until FitMeApplication is built.
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        UiLocalizer.initialize(app)
        AppLanguage.initialize(app)
        AuthSession.initialize(app)
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("Stand-in backend: ${backend.baseUrl} (demo account ${backend.config.reviewUsername} / ${backend.config.reviewPassword})")
        println("MainActivity:")
        print(activity.window.decorView, "  ")
        backend.stop()
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.let { if (it is EditText && it.text.isEmpty()) it.hint else it.text }
        if (!text.isNullOrBlank()) println("$indent[${view.javaClass.simpleName}] $text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
    }
}
