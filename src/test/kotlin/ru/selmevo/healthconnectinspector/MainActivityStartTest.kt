package ru.selmevo.healthconnectinspector

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.standin.AndroidKeyStoreStandIn
import ru.selmevo.standin.StandInBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainActivityStartTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        System.setProperty("fitme.api.base.url", backend.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        UiLocalizer.initialize(app)
        AppLanguage.initialize(app)
        AppLanguage.save(app, "ru")
        AuthSession.initialize(app)
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    @Test
    fun signedOutUserSeesTheGate() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authGate).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.appContent).visibility)
    }

    @Test
    fun reviewSignInReachesTheAppWithTheUserName() {
        val activity = start()
        reviewSignIn(activity, backend.config.reviewPassword)
        waitUntil { activity.findViewById<View>(R.id.appContent).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.authGate).visibility)
        assertTrue(texts(activity.findViewById(R.id.appHeader)).contains("Demo"))
        // The app-open report reached the stand-in.
        waitUntil { backend.store.userByEmail(backend.config.reviewUsername)?.lastAppOpenAt != null }
    }

    @Test
    fun wrongDemoPasswordShowsTheError() {
        val activity = start()
        val dialog = reviewSignIn(activity, "wrong")
        val password = views<EditText>(dialog.window!!.decorView)[1]
        waitUntil { password.error != null }
        assertEquals(DemoStrings.text("ru", "invalid"), password.error.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authGate).visibility)
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Opens the demo-account dialog from the gate and submits the stand-in's demo login. */
    private fun reviewSignIn(activity: MainActivity, password: String): Dialog {
        activity.findViewById<View>(R.id.reviewSignInButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val (login, secret) = views<EditText>(dialog.window!!.decorView)
        login.setText(backend.config.reviewUsername)
        secret.setText(password)
        views<Button>(dialog.window!!.decorView).first { it.text == DemoStrings.text("ru", "signIn") }.performClick()
        return dialog
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> views(root: View): List<T> = all(root).filterIsInstance<T>()

    private fun texts(root: View) = views<TextView>(root).joinToString(" ") { it.text }
}
