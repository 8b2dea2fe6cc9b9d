package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.healthconnectinspector.sync.HealthDataUpdates
import ru.selmevo.standin.str

/** The food diary against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FoodDiaryActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken once, when the test instance is built, so every meal and draft in one test shares this
     * date.
     */
    private val today = LocalDate.now()
    private lateinit var session: StandInSession
    private lateinit var token: String
    private val food get() = session.backend.store.data(session.user.id).food

    @Before
    fun setUp() {
        // Made first because the lines below read its user and AuthSession.accessToken; the !! on
        // the token throws if the session has not signed in.
        session = StandInSession("eater@example.org")
        // A complete profile: the home opens past its gate, and the stand-in derives the nutrition target from it.
        session.user.profile.put("birthDate", "1990-05-01").put("sex", "female").put("weightKg", 64.0).put("heightCm", 168.0)
        token = AuthSession.accessToken!!
        AuthSession.save(token, SignedInUser(session.user.id, session.user.email, session.user.displayName, "user", "1990-05-01", "female", 64.0, 168.0))
        // Uploads wait for the network until a test says it is there (online()).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // FileProvider keeps each authority's roots in a static map, which would hold the first photo test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        AuthSession.clear()
        session.close()
        WorkManagerImpl.setDelegate(null)
    }

    /** A meal the stand-in already holds, as its photo upload stores one. */
    private fun meal(day: LocalDate, name: String, kcal: Int) {
        // The requestId is built from the name, so two meals with the same name would share one.
        // Each meal is a single 200 g item with a fixed id of 7, e.g. meal(today, "Гречка", 320)
        // puts 320 kcal into today.
        food += JSONObject().put("requestId", "m-$name").put("date", day.toString()).put("source", "photo").put("revision", 1)
            .put("items", JSONArray().put(JSONObject().put("id", 7).put("name", name).put("grams", 200).put("kcal", kcal).put("proteinG", 12).put("fatG", 6).put("carbsG", 60)))
    }

    /** A photo request the phone kept from an earlier run, as SaveFoodPhotoTask leaves it. */
    private fun leftDraft(id: String) = FoodDiaryStore(app).use {
        // A whole-photo draft with no regions, stored under this user's id so that draft(id) and
        // the diary for this account both find it. `use` closes the store after the write.
        it.put(id, session.user.id, JSONObject().put("requestId", id).put("date", today.toString()).put("mode", "whole_photo").put("regions", JSONArray()))
    }

    /** The diary once its day screen is drawn (after the local cache, before the day arrives). */
    private fun open(intent: Intent = Intent(app, FoodDiaryActivity::class.java)): FoodDiaryActivity =
        Robolectric.buildActivity(FoodDiaryActivity::class.java, intent).setup().get().also { diary -> waitFor { "Вручную" in diary.shown() } }
    /**
     * Depth first: the root comes first, then each child's subtree in child order. So first {}
     * returns the earliest match in that order.
     */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    private fun FoodDiaryActivity.shown() = texts(window.decorView)
    /**
     * Matches any view by content description, or a Button by its text. first throws if nothing on
     * screen matches.
     */
    private fun View.click(label: String) = views(this).first { it.contentDescription == label || (it is Button && it.text.toString() == label) }.performClick()
    /**
     * Finds the TextView showing exactly this title and climbs two parents to the row that takes
     * the click. This relies on the title sitting two levels inside its row.
     */
    private fun FoodDiaryActivity.row(title: String) = views(window.decorView).first { it is TextView && it.text.toString() == title }.parent.parent as View
    /**
     * Looks in the latest AlertDialog and requires exactly one view of type T. single throws on
     * none or on several.
     */
    private inline fun <reified T : View> dialogView() = views((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).window!!.decorView).filterIsInstance<T>().single()
    /**
     * Reads the stored draft for this user, or null when none is stored. Callers assert with !!.
     */
    private fun draft(id: String) = FoodDiaryStore(app).use { it.get(id, session.user.id) }

    /** The network comes up for the food upload queued last. */
    private fun online() {
        // A lambda, so each call asks WorkManager again. Only FoodDiaryWorker jobs (tagged with
        // the class name) that are still ENQUEUED count.
        val queued = { WorkManager.getInstance(app).getWorkInfosByTag(FoodDiaryWorker::class.java.name).get().filter { it.state == WorkInfo.State.ENQUEUED } }
        // The upload is queued after the UI action, so the test waits for it; releasing
        // constraints earlier would find nothing to release.
        waitFor { queued().isNotEmpty() }
        // Once its constraints are met, each held worker runs on the SynchronousExecutor set up in
        // setUp.
        queued().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
    }

    @Test
    fun dayViewShowsTheStandInDayAndMovesToThePreviousDay() {
        meal(today, "Гречка", 320)
        meal(today.minusDays(1), "Борщ", 410)
        val diary = open()
        waitFor { "Гречка" in diary.shown() }
        val shown = diary.shown()
        // The shown texts are in view order and each value follows its label. Only today's 320
        // kcal is received, not yesterday's 410.
        assertEquals("320 ккал", shown[shown.indexOf("Получено") + 1])
        // The target comes from the profile, so it must not be the dash placeholder.
        assertNotEquals("— ккал", shown[shown.indexOf("Норма") + 1])
        diary.window.decorView.click("Предыдущий день")
        // Both conditions are checked so the previous day has replaced today rather than being
        // shown beside it.
        waitFor { "Борщ" in diary.shown() && "Гречка" !in diary.shown() }
    }

    @Test
    fun photoGoesThroughRegionsUploadAndStatusIntoTheDay() {
        val diary = open()
        diary.window.decorView.click("Сфотографировать")
        // The camera request is captured without answering it. The test then writes a 400×300 JPEG
        // to the path the diary expects for its account and request id, before delivering
        // RESULT_OK.
        val camera = shadowOf(diary).nextStartedActivityForResult
        File(diary.filesDir, "food-camera/${diary.account}/${diary.id}.jpg").outputStream().use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(diary).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // Stands for one portion outlined with a finger: three quarters of it, two servings.
        views(diary.window.decorView).filterIsInstance<FoodSelectionView>().single()
            .restore(JSONArray("""[{"percent":75,"count":2,"points":[[0.1,0.1],[0.6,0.1],[0.6,0.7],[0.1,0.7]]}]"""))
        // With constraints unmet, the upload waits and the diary shows that it is waiting for the
        // network.
        diary.window.decorView.click("Отправить")
        waitFor { diary.mode == "upload" && "Ожидаем интернет" in diary.shown() }
        online()
        // The stand-in's estimate from the portion: 75 % of 500 g, twice, at 1.5 kcal a gram.
        waitFor { diary.mode == "stats" && "750 г · 1125 ккал" in diary.shown() }
    }

    @Test
    fun photoTakenWhileTheDiaryIsRecreatedStillOpensItsRegions() {
        val controller = Robolectric.buildActivity(FoodDiaryActivity::class.java).setup()
        val diary = controller.get().also { waitFor { "Вручную" in it.shown() } }
        diary.window.decorView.click("Сфотографировать")
        val camera = shadowOf(diary).nextStartedActivityForResult
        File(diary.filesDir, "food-camera/${diary.account}/${diary.id}.jpg").outputStream().use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result reaches a new instance under the old request code. It must still build
        // exactly one FoodSelectionView from the photo the old instance named.
        val recreated = controller.recreate().get()
        shadowOf(recreated).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, Intent())
        assertEquals(1, views(recreated.window.decorView).filterIsInstance<FoodSelectionView>().size)
    }

    @Test
    fun refusedUploadShowsTheErrorAndRetrySendsItAgain() {
        leftDraft("p1")
        val diary = open()
        // The draft from leftDraft is listed as pending before anything is sent.
        waitFor { "Ожидает отправки" in diary.shown() }
        session.backend.store.tokens.remove(token)
        diary.row("Ожидает отправки").performClick()
        waitFor { diary.mode == "upload" }
        online()
        val retry = { views(diary.window.decorView).firstOrNull { it.contentDescription == "Повторить" && it.isShown } }
        waitFor { retry() != null }
        // The refusal is also recorded in the local draft, not only on screen.
        assertEquals("error", draft("p1")!!.state)
        // The token maps back to the user, so the next attempt is accepted.
        session.backend.store.tokens[token] = session.user.id
        retry()!!.performClick()
        // The retry queues a new upload, which again waits for online().
        online()
        waitFor { diary.mode == "stats" && "Блюдо" in diary.shown() }
    }

    @Test
    fun manualEntryFromTheHeaderGoesIntoTheDayAndTheHomeBalance() {
        val home = session.start()
        home.openProfilePage()
        views(home.profileDialog!!.window!!.decorView).filterIsInstance<HeaderFoodActionView>().single().performClick()
        // The header's food action started the diary; opening it with that intent follows the same
        // path the user takes.
        val diary = open(shadowOf(home).nextStartedActivity)
        diary.window.decorView.click("Вручную")
        val form = dialogView<ManualFoodForm>()
        // A comma decimal; it is read as 180.5 g, as the balance check below bears out.
        form.grams.setText("180,5")
        form.submit.performClick()
        // The missing name is reported while the form is still open.
        assertEquals("Укажите название еды или напитка.", form.status.text.toString())
        form.name.setText("Овсянка")
        form.submit.performClick()
        // Stored by the stand-in as it is sent: the day shows it with no wait for the network.
        waitFor { diary.mode == "stats" && "Овсянка" in diary.shown() }
        // 180.5 g at the stand-in's 1.5 kcal a gram.
        val balance = home.findViewById<FoodBalanceView>(R.id.homeCalorieBalance)
        // 180.5 g × 1.5 = 270.75 kcal, which the home balance shows rounded to 271.
        waitFor { "Получено 271 ккал" in balance.contentDescription }
    }

    @Test
    fun manualEntryTheStandInRefusesShowsTheMessageAndUnlocksTheForm() {
        val diary = open()
        waitFor { "За этот день записей нет" in diary.shown() }
        // The session has ended on the server.
        session.backend.store.tokens.remove(token)
        diary.window.decorView.click("Вручную")
        val form = dialogView<ManualFoodForm>()
        form.name.setText("Суп"); form.grams.setText("300")
        form.submit.performClick()
        // The form locks as soon as it is sent. It unlocks only when the refusal comes back.
        assertFalse(form.submit.isEnabled)
        waitFor { form.submit.isEnabled }
        assertEquals("Сессия истекла. Войдите снова", form.status.text.toString())
        assertTrue(form.name.isEnabled && form.grams.isEnabled)
        // The refused entry stays in the local store as the user's one pending record, in state
        // error.
        assertEquals("error", FoodDiaryStore(app).use { it.pending(session.user.id) }.single().state)
    }

    @Test
    fun removingAnItemTakesItOut() {
        meal(today, "Гречка", 320)
        val diary = open()
        waitFor { "Гречка" in diary.shown() }
        diary.row("Гречка").performClick()
        dialogView<FoodPortionForm>().delete.performClick()
        waitFor { "За этот день записей нет" in diary.shown() }
        assertTrue(food.isEmpty())
    }

    @Test
    fun draftLeftPendingIsSentAfterTheAppRestarts() {
        leftDraft("left")
        val diary = open()
        waitFor { "Ожидает отправки" in diary.shown() }
        online()
        waitFor { draft("left")!!.state == "ready" }
        // The open day reloads once the draft is sent.
        waitFor { "Ожидает отправки" !in diary.shown() && "Блюдо" in diary.shown() }
        assertEquals("left", food.single().str("requestId"))
    }

    @Test
    fun healthConnectChangeRefreshesTodaysStats() {
        val diary = open()
        waitFor { "За этот день записей нет" in diary.shown() }
        // Added after the day was drawn, so only a reload can show it.
        meal(today, "Яблоко", 52)
        val now = System.currentTimeMillis()
        // Reports a Health Connect change for this user covering the last minute, ending now.
        HealthDataUpdates.committed(session.user.id, now - 60_000, now)
        // The diary waits half a second for more changes before it reloads.
        waitFor { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); "Яблоко" in diary.shown() }
    }
}
