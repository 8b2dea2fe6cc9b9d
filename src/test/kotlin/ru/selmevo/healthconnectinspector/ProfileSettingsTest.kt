/*
 * Exercises the profile and settings parts of MainActivity against a local HTTP backend: the
 * personal card and admin row, personal data and overview settings, language and theme recreation,
 * GPS weather, recipe filters, sign-out, account deletion and the app-update prompt with its
 * policy and retry loop. Most tests sign in through the browser flow of GoogleAuthApiClient and
 * store the session in AuthSession before launching the activity. Settings are saved by running
 * ProfileDialogOverviewSaveAction in the activity's scope, and waitUntil idles the main looper
 * until a condition holds. tearDown clears the session first and then stops the backend.
 */
package ru.selmevo.healthconnectinspector

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.launch
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient
import ru.selmevo.standin.AndroidKeyStoreStandIn
import ru.selmevo.standin.StandInBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileSettingsTest {
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        // Default configuration; the update-prompt test restarts the backend with its own.
        startBackend(StandInBackend.Config())
        UiLocalizer.initialize(app)
        AppLanguage.initialize(app)
        AndroidKeyStoreStandIn.install()
        AuthSession.initialize(app)
        // What WorkManager's start-up provider does in the app (once per test process).
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        // Russian is the source language, so the tests find buttons by their source text.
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
        val activity = launch().get()
        activity.findViewById<View>(R.id.settingsButton).performClick()
        val shown = texts(activity.profileDialog!!.window!!.decorView)
        // "170" and "60" are the height and weight that signIn saved, shown together in one card
        // text.
        assertTrue(shown.any { "170" in it && "60" in it })
        // An ordinary account does not see the admin row.
        assertTrue(shown.none { it == "Администрирование · AI-запросы" })
    }

    @Test
    fun adminRowOpensTheAdminTab() {
        signIn("admin@selftrainee.app")
        val activity = launch().get()
        activity.openProfilePage()
        val row = activity.profileDialog!!.views<TextView>().first { it.text == "Администрирование · AI-запросы" }
        (row.parent as View).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adminTab).visibility)
    }

    @Test
    fun personalDataSavesAndShowsAfterReopening() {
        val user = signIn()
        val activity = launch().get()
        activity.showProfileDialog("personal")
        // The server's own reason for a refusal is what the form shows.
        activity.profileDialog!!.views<EditText>()[1].setText("0")
        activity.profileDialog!!.views<Button>().first { it.text == "Сохранить" }.performClick()
        waitUntil { activity.profileDialog!!.views<TextView>().any { it.text == "Укажите вес от 20 до 400 кг" } }
        // A decimal comma is accepted: "64,5" is stored as 64.5 and shown again as "64.5".
        activity.profileDialog!!.views<EditText>()[1].setText("64,5")
        activity.profileDialog!!.views<Button>().first { it.text == "Сохранить" }.performClick()
        // The dialog closes only after a successful save.
        waitUntil { activity.profileDialog == null }
        assertEquals(64.5, backend.store.users.getValue(user.id).weightKg())
        activity.showProfileDialog("personal")
        assertEquals("64.5", activity.profileDialog!!.views<EditText>()[1].text.toString())
    }

    @Test
    fun overviewSettingsSaveAndShowAfterReopening() {
        val user = signIn()
        val activity = launch().get()
        save(activity, "nutrition", "gain")
        save(activity, "diet", "vegan")
        save(activity, "weatherCity", "Самара")
        val profile = backend.store.users.getValue(user.id).profile
        assertEquals("gain", profile.getString("nutritionGoal"))
        assertEquals("vegan", profile.getString("dietType"))
        // Saving a city switches the weather mode to "city".
        assertEquals("city", profile.getString("weatherMode"))
        activity.showProfileDialog("diet")
        // The last Spinner is the diet choice; "vegan" sits at position 4.
        assertEquals(4, activity.profileDialog!!.views<Spinner>().last().selectedItemPosition)
    }

    @Test
    fun languageChangeRecreatesTheActivityInThatLanguage() {
        signIn()
        val controller = launch()
        // The language save recreates the activity; after idling, controller.get() is read again
        // for the new instance.
        save(controller.get(), "language", "en")
        ShadowLooper.idleMainLooper()
        val recreated = controller.get()
        assertEquals("en", recreated.resources.configuration.locales[0].language)
        // The gate's review button now carries the English title text.
        assertEquals(DemoStrings.text("en", "title"), recreated.findViewById<Button>(R.id.reviewSignInButton).text.toString())
        assertEquals("en", backend.store.users.getValue(AuthSession.user!!.id).profile.getString("preferredLanguage"))
    }

    @Test
    fun gpsWeatherStoresTheLocationFix() {
        val user = signIn()
        val activity = launch().get()
        // Without the permission nothing is sent and the permission is asked for.
        assertFalse(save(activity, "weatherMode", "gps"))
        assertNotNull(shadowOf(activity).lastRequestedPermission)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location("gps").apply { latitude = 53.2; longitude = 50.15; time = System.currentTimeMillis() }
        // Seeds the last known fix that the gps save reads.
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation("gps", fix)
        assertTrue(save(activity, "weatherMode", "gps"))
        val profile = backend.store.users.getValue(user.id).profile
        assertEquals("gps", profile.getString("weatherMode"))
        // Coordinates are compared with a 1e-9 tolerance because they go through JSON doubles.
        assertEquals(53.2, profile.getDouble("weatherLatitude"), 1e-9)
        assertEquals(50.15, profile.getDouble("weatherLongitude"), 1e-9)
    }

    @Test
    fun themeChoiceRecreatesTheActivityDark() {
        signIn()
        val controller = launch()
        AppAppearance.save(controller.get(), "dark")
        ShadowLooper.idleMainLooper()
        assertTrue(AppAppearance.dark(controller.get()))
    }

    @Test
    fun recipeFiltersSaveAndShowAfterReopening() {
        val user = signIn()
        val activity = launch().get()
        // A run's meal card: its published recipes, and the text it shows when the filters leave none.
        fun mealCard() = texts(WorkoutMealCard(activity, user.id, WorkoutMeals.Context(LocalDate.now(), "running", 45.0)))
        val empty = PublishedMealStrings.text("empty", "ru")
        assertFalse(empty in mealCard())
        RecipeConvenience.show(activity, user.id) {}
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The first checkbox is the "quick" filter, as the read(...).quick assert below confirms.
        dialog.views<CheckBox>()[0].isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Reopening the dialog shows the saved choice, not just the one still on screen.
        RecipeConvenience.show(activity, user.id) {}
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().views<CheckBox>()[0].isChecked)
        assertTrue(RecipeConvenience.read(activity, user.id).quick)
        // Quick leaves out the recipes with no short cooking time on record: here, all of them.
        assertTrue(empty in mealCard())
    }

    @Test
    fun signOutFromTheDialogReturnsToTheGate() {
        signIn()
        val activity = launch().get()
        // A shown dialog plays the settings dialog that signing out has to dismiss.
        val settings = FitMeDialogBuilder(activity).create().apply { show() }
        // signOutFromOverview suspends, so it is launched in the activity's scope and awaited
        // through waitUntil.
        activity.scope.launch { signOutFromOverview(activity, settings) }
        waitUntil { activity.findViewById<View>(R.id.authGate).visibility == View.VISIBLE }
        assertNull(AuthSession.user)
        assertTrue(backend.store.tokens.isEmpty())
        assertFalse(settings.isShowing)
    }

    @Test
    fun confirmedDeletionRemovesTheUserAndReturnsToTheGate() {
        val user = signIn()
        val activity = launch().get()
        val settings = FitMeDialogBuilder(activity).create().apply { show() }
        activity.confirmAccountDeletion(settings)
        val confirmation = ShadowAlertDialog.getLatestAlertDialog()
        // The confirmation accepts only the account's email.
        confirmation.views<EditText>().single().setText(user.email)
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.findViewById<View>(R.id.authGate).visibility == View.VISIBLE }
        assertNull(backend.store.users[user.id])
        assertNull(AuthSession.user)
        assertFalse(confirmation.isShowing || settings.isShowing)
    }

    @Test
    fun refusedDeletionKeepsTheDialogsWithTheErrorOnTheAnswer() {
        val user = signIn()
        val activity = launch().get()
        val settings = FitMeDialogBuilder(activity).create().apply { show() }
        activity.confirmAccountDeletion(settings)
        val confirmation = ShadowAlertDialog.getLatestAlertDialog()
        val answer = confirmation.views<EditText>().single()
        // The same button is reused for both attempts, so the test can check that it is enabled
        // again.
        val apply = confirmation.getButton(AlertDialog.BUTTON_POSITIVE)
        // A wrong answer deletes nothing.
        answer.setText("someone@else.example")
        apply.performClick()
        // A wrong answer is rejected on the spot, without a request.
        assertNotNull(answer.error)
        assertNotNull(backend.store.users[user.id])
        // A server refusal (here an expired session) keeps both dialogs and re-enables the button.
        answer.error = null
        answer.setText(user.email)
        // Clearing the server's tokens makes the next request fail as an expired session.
        backend.store.tokens.clear()
        apply.performClick()
        waitUntil { answer.error != null }
        assertTrue(apply.isEnabled && confirmation.isShowing && settings.isShowing)
        assertNotNull(backend.store.users[user.id])
        assertNotNull(AuthSession.user)
    }

    @Test
    fun newerVersionBringsTheUpdatePromptOnce() {
        // The backend restarts, announcing version 108 and name "0.4.89" as the latest, before the
        // activity launches.
        backend.stop()
        startBackend(StandInBackend.Config(latestVersionCode = 108, latestVersionName = "0.4.89"))
        val controller = launch()
        waitUntil { controller.get().appUpdateDialog?.isShowing == true }
        controller.get().appUpdateDialog!!.dismiss()
        val second = launch().get()
        // About 0.5 s of idling gives the second launch time to check for updates; no prompt may
        // appear for a version already offered.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertNull(second.appUpdateDialog)
    }

    @Test
    fun promptPolicyOffersOptionalVersionsOnceAndRequiredOnesAlways() {
        // Trace: optional 108 is offered once, a second claim and the older 107 are refused,
        // required 108 is offered again, and the newer 109 is offered.
        val policy = AppUpdatePromptPolicy()
        assertTrue(policy.claim(108, required = false))
        assertFalse(policy.claim(108, required = false))
        assertFalse(policy.claim(107, required = false))
        assertTrue(policy.claim(108, required = true))
        assertTrue(policy.claim(109, required = false))
    }

    @Test
    fun retryLoopWaitsOfflineAndRetriesAFailureAfterItsPeriod() {
        var now = 0L
        var online = false
        var attempts = 0
        val waits = mutableListOf<Long>()
        // The clock reads now, online reads the flag, and the wait records its length, moves the
        // clock forward and goes online.
        val loop = AppUpdateRetryLoop({ now }, { online }, { waits += it; now += it; online = true }, {})
        val result = kotlinx.coroutines.runBlocking {
            // The first attempt throws and the second returns "ok".
            loop.run { if (++attempts == 1) error("down") else "ok" }
        }
        assertEquals("ok", result)
        assertEquals(2, attempts)
        // One wait while offline, then the failure's full retry period.
        assertEquals(listOf(AppUpdateRetryLoop.RETRY_MS, AppUpdateRetryLoop.RETRY_MS), waits)
    }

    private fun startBackend(config: StandInBackend.Config) {
        // Sets the base-URL property again, so clients created afterwards reach the new port.
        backend = StandInBackend.start(config = config)
        System.setProperty("fitme.api.base.url", backend.baseUrl)
    }

    /** A Google account through the browser flow, with a complete profile. */
    private fun signIn(email: String = "someone@example.com"): SignedInUser {
        val client = GoogleAuthApiClient()
        // beginBrowser starts a browser sign-in, and the backend completes it for the email;
        // pollBrowser then returns the session.
        val state = client.beginBrowser("", "ru").getString("state")
        backend.signInInBrowser(state, email)
        val session = requireNotNull(client.pollBrowser(state, "0".repeat(64)))
        // The session is stored first, then stored again with the user returned by updateProfile,
        // so AuthSession holds the complete profile.
        AuthSession.save(session.accessToken, session.user)
        // Birth date, sex, 60 kg and 170 cm, plus language "ru", "maintain" and "omnivore".
        val user = client.updateProfile("1990-05-01", "female", 60.0, 170.0, "", "ru", "off", "", null, null, "maintain", "omnivore")
        AuthSession.save(session.accessToken, user)
        return user
    }

    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Runs the overview's saveSetting callback and returns what it reported. */
    private fun save(activity: MainActivity, kind: String, value: String): Boolean {
        var result: Boolean? = null
        // The action reports through the callback, so result stays null until it has finished.
        activity.scope.launch { ProfileDialogOverviewSaveAction({ result = it }, kind, value, activity).execute() }
        waitUntil { result != null }
        return result!!
    }

    /**
     * Throws after 10 s. Each pass idles the main looper and then sleeps 10 ms so backend and
     * background threads can move on.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private inline fun <reified T : View> android.app.Dialog.views(): List<T> = window!!.decorView.views(T::class.java)

    /**
     * Preorder: the view itself comes first if it matches, followed by its children in order, so
     * indices follow the layout.
     */
    private fun <T : View> View.views(type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) + ((this as? ViewGroup)?.let { group ->
            (0 until group.childCount).flatMap { group.getChildAt(it).views(type) }
        } ?: emptyList())
}
