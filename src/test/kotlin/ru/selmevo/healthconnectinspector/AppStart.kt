package ru.selmevo.healthconnectinspector

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.BeforeClass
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
import stubs.healthconnect.ShadowHealthConnectClient

/**
 * The start, not a test (its name keeps it out of `mvn test`): the stand-in backend comes up, then
 * Android's launch of MainActivity runs under Robolectric (Health Connect is the in-memory stand-in),
 * and the screen the user sees is printed.
 * Run with `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoCredentialProviderShadow::class, ShadowHealthConnectClient::class])
class AppStart {
    companion object {
        // Before Android creates FitMeApplication, whose AuthSession opens the encrypted preferences.
        @JvmStatic
        @BeforeClass
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Test
    fun start() {
        val backend = StandInBackend.start()
        System.setProperty("fitme.api.base.url", backend.baseUrl)
        // What the manifest's start-up provider does on a device; Robolectric runs no providers.
        val app = RuntimeEnvironment.getApplication()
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
