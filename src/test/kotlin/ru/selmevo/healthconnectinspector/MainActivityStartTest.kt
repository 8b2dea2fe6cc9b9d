/*
 * Drives MainActivity's start-up in Robolectric against a local HTTP backend whose base URL is put
 * into a system property before each test. The tests cover the signed-out gate, demo sign-in with
 * the right and the wrong password, Google sign-in through the browser, the required-profile form
 * and sign-out. Views are found by walking view trees, including the decor views of dialogs.
 * Asynchronous work is awaited with waitUntil, which keeps idling the main looper and sleeping
 * until the condition holds or 10 s pass. The language is saved as "ru", so asserted texts are the
 * Russian ones.
 */
package ru.selmevo.healthconnectinspector

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import java.net.HttpURLConnection
import java.net.URL
import androidx.work.Configuration
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.standin.AndroidKeyStoreStandIn
import ru.selmevo.standin.NoCredentialProviderShadow
import ru.selmevo.standin.StandInBackend
import ru.selmevo.standin.User

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [NoCredentialProviderShadow::class])
class MainActivityStartTest {
    /**
     * A fresh backend is started in setUp and stopped in tearDown, so no users or tokens carry
     * over between tests.
     */
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        // The property is set before any client in the app reads the API base URL, so requests
        // reach this backend's port.
        System.setProperty("fitme.api.base.url", backend.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        // Installed before AuthSession.initialize, which runs last among the app singletons here.
        AndroidKeyStoreStandIn.install()
        UiLocalizer.initialize(app)
        AppLanguage.initialize(app)
        // With "ru" saved, DemoStrings.text("ru", …) and the Russian literals below match what the
        // screens show.
        AppLanguage.save(app, "ru")
        AuthSession.initialize(app)
        // What the startup provider does on a device; Robolectric creates no providers.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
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
        // The profile is completed before sign-in, so the flow goes on to the app content instead
        // of stopping at the required-profile form that requiredProfileIsSavedInTheBackend waits
        // for.
        completeProfile(demoUser())
        val activity = start()
        reviewSignIn(activity, backend.config.reviewPassword)
        waitUntil { activity.findViewById<View>(R.id.appContent).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.authGate).visibility)
        assertTrue(texts(activity.findViewById(R.id.appHeader)).contains("Demo"))
        // The app-open report reached the stand-in.
        waitUntil { backend.store.userByEmail(backend.config.reviewUsername)?.lastAppOpenAt != null }
        // The start asks nothing: the plan choice belongs to adding a programme or a plan.
        assertTrue(ShadowDialog.getShownDialogs().none { "Добавление силовой программы" in texts(it.window!!.decorView) })
    }

    @Test
    fun wrongDemoPasswordShowsTheError() {
        val activity = start()
        val dialog = reviewSignIn(activity, "wrong")
        // Index 1 is the password field, which is the second EditText in the same order that
        // reviewSignIn destructures.
        val password = views<EditText>(dialog.window!!.decorView)[1]
        waitUntil { password.error != null }
        // The shown error must be the localized "invalid" demo text.
        assertEquals(DemoStrings.text("ru", "invalid"), password.error.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authGate).visibility)
    }

    @Test
    fun googleSignInThroughTheBrowserReachesTheApp() {
        completeProfile(backend.store.googleUser("runner@example.com", "Runner", backend.config))
        // The controller is kept, not just the activity, because the test later pauses and resumes
        // it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.googleSignInButton).performClick()
        // No Credential Manager provider here: the code falls back to the browser.
        var opened: Intent? = null
        // nextStartedActivity hands out each started intent only once, so it is captured into
        // opened the moment it appears.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // Until the browser sign-in is finished, the gate says what is left to do.
        val status = activity.findViewById<TextView>(R.id.authStatus)
        waitUntil { status.visibility == View.VISIBLE && status.text.startsWith("Завершите вход в браузере") }
        // The user's browser: the sign-in page with the chosen account.
        val page = opened!!.dataString!!.replaceFirst("https://", "http://") + "&email=runner%40example.com"
        (URL(page).openConnection() as HttpURLConnection).run { assertEquals(200, responseCode); disconnect() }
        // Pausing and resuming plays the return from the browser; after that the test waits for
        // the app content.
        controller.pause().resume()
        waitUntil { activity.findViewById<View>(R.id.appContent).visibility == View.VISIBLE }
        assertTrue(texts(activity.findViewById(R.id.appHeader)).contains("Runner"))
    }
    @Test
    fun requiredProfileIsSavedInTheBackend() {
        val activity = start()
        reviewSignIn(activity, backend.config.reviewPassword)
        waitUntil { activity.requiredProfileDialog != null }
        val form = activity.requiredProfileDialog!!
        // The birth-date field opens a DatePickerDialog, which the next lines fill and confirm.
        form.findViewById<View>(R.id.requiredBirthDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePicker months are zero-based, so (1990, 4, 12) is stored as "1990-05-12", as
            // asserted below.
            updateDate(1990, 4, 12)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idling delivers the date callback to the form before the next fields are filled.
        ShadowLooper.idleMainLooper()
        form.findViewById<View>(R.id.requiredMale).performClick()
        form.findViewById<EditText>(R.id.requiredWeight).setText("72.5")
        form.findViewById<EditText>(R.id.requiredHeight).setText("180")
        form.findViewById<View>(R.id.requiredProfileSave).performClick()
        waitUntil { activity.findViewById<View>(R.id.appContent).visibility == View.VISIBLE && activity.requiredProfileDialog == null }
        // demoUser reads the backend's own stored user, so these asserts check what the server
        // saved, not what the UI shows.
        val profile = demoUser().profile
        assertEquals("1990-05-12", profile.getString("birthDate"))
        assertEquals("male", profile.getString("sex"))
        assertEquals(72.5, profile.getDouble("weightKg"), 0.0)
    }
    @Test
    fun signOutReturnsToTheGate() {
        val activity = start()
        reviewSignIn(activity, backend.config.reviewPassword)
        waitUntil { activity.requiredProfileDialog != null }
        // Signing out straight from the required-profile form, before the profile is completed.
        activity.requiredProfileDialog!!.findViewById<View>(R.id.requiredProfileLogout).performClick()
        waitUntil { !AuthSession.isSignedIn && activity.findViewById<View>(R.id.authGate).visibility == View.VISIBLE }
        assertFalse(AuthSession.isSignedIn)
        // An empty token store means the backend revoked the session on sign-out.
        assertTrue(backend.store.tokens.isEmpty())
    }

    /**
     * setup() takes the activity through create, start and resume, so listeners and the gate are
     * already in place.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns the review user if the backend knows it, or else creates one under the next id with
     * reviewAccount set and registers it, so the same object is found later.
     */
    private fun demoUser(): User = backend.store.userByEmail(backend.config.reviewUsername)
        ?: User(backend.store.nextId(), backend.config.reviewUsername, "Demo", "user", reviewAccount = true)
            .also { backend.store.users[it.id] = it }

    private fun completeProfile(user: User) {
        // A profile with birth date, sex, weight, height and language filled in, written straight
        // into the backend's user.
        user.profile = JSONObject().put("birthDate", "1990-05-12").put("sex", "female")
            .put("weightKg", 60.0).put("heightCm", 168.0).put("preferredLanguage", "ru")
    }

    /** Opens the demo-account dialog from the gate and submits the stand-in's demo login. */
    private fun reviewSignIn(activity: MainActivity, password: String): Dialog {
        activity.findViewById<View>(R.id.reviewSignInButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Destructuring needs at least two EditTexts: the first is the login and the second the
        // secret.
        val (login, secret) = views<EditText>(dialog.window!!.decorView)
        login.setText(backend.config.reviewUsername)
        secret.setText(password)
        // The submit button is picked by its localized "signIn" text, because the dialog can hold
        // other buttons.
        views<Button>(dialog.window!!.decorView).first { it.text == DemoStrings.text("ru", "signIn") }.performClick()
        return dialog
    }

    /**
     * The check throws IllegalStateException after 10 s. Each pass idles the main looper, so
     * posted callbacks run, then sleeps 10 ms so background threads and the backend can progress.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * Depth-first and root first, so lists come out in layout order; tests index into them relying
     * on this.
     */
    private fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> views(root: View): List<T> = all(root).filterIsInstance<T>()

    /**
     * All texts are joined with spaces, so contains also matches a substring within one view.
     */
    private fun texts(root: View) = views<TextView>(root).joinToString(" ") { it.text }
}
