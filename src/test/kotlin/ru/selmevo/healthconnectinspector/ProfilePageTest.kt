package ru.selmevo.healthconnectinspector

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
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
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient
import ru.selmevo.standin.AndroidKeyStoreStandIn
import ru.selmevo.standin.StandInBackend

/** The settings button's profile dialog (kept out of the build until ProfileOverview builds). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfilePageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend.start()

    @Before
    fun setUp() {
        System.setProperty("fitme.api.base.url", backend.baseUrl)
        UiLocalizer.initialize(app)
        AppLanguage.initialize(app)
        AndroidKeyStoreStandIn.install()
        AuthSession.initialize(app)
        // What the startup provider does on a device; Robolectric creates no providers. The signed-in
        // start schedules the background sync.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        AppLanguage.save(app, "ru")
    }

    @After
    fun tearDown() {
        AuthSession.clear()
        backend.stop()
    }

    @Test
    fun settingsButtonOpensTheDialogWithThePersonalCard() {
        signIn("someone@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.settingsButton).performClick()
        val texts = activity.profileDialog!!.window!!.decorView.texts()
        assertTrue(texts.any { "170" in it.text && "60" in it.text })
        assertTrue(texts.none { it.text == "Администрирование · AI-запросы" })
    }

    @Test
    fun adminRowOpensTheAdminTab() {
        signIn("admin@selftrainee.app")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openProfilePage()
        val row = activity.profileDialog!!.window!!.decorView.texts().first { it.text == "Администрирование · AI-запросы" }
        (row.parent as View).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adminTab).visibility)
    }

    /** A Google account through the browser flow, with a complete profile. */
    private fun signIn(email: String) {
        val client = GoogleAuthApiClient()
        val state = client.beginBrowser("", "ru").getString("state")
        backend.signInInBrowser(state, email)
        val session = requireNotNull(client.pollBrowser(state, "0".repeat(64)))
        AuthSession.save(session.accessToken, session.user)
        AuthSession.save(session.accessToken, client.updateProfile("1990-05-01", "female", 60.0, 170.0, "", "ru", "off", "", null, null, "maintain", "omnivore"))
    }

    private fun View.texts(): List<TextView> =
        listOfNotNull(this as? TextView) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).texts() } } ?: emptyList())
}
