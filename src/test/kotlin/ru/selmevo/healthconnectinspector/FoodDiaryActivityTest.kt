package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.selmevo.healthconnectinspector.sync.HealthDataUpdates

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FoodDiaryActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now().toString()

    // Minimal in-test food-diary backend (to be replaced by the stand-in on branch `backend`):
    // records each request and keeps the day's entries.
    private class Call(val method: String, val query: String, val body: JSONObject?)
    private val calls = CopyOnWriteArrayList<Call>()
    private val entries = JSONArray()
    @Volatile private var refuse: Int? = null
    @Volatile private var hold = CountDownLatch(0)
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/v1/food-diary") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let(::JSONObject)
                calls += Call(exchange.requestMethod, exchange.requestURI.query.orEmpty(), body)
                if (exchange.requestMethod == "POST") hold.await()
                val (code, answer) = refuse?.let { it to JSONObject().put("error", "refused") } ?: (200 to answer(exchange.requestMethod, body))
                val bytes = answer.toString().toByteArray()
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        System.setProperty("fitme.api.base.url", "http://127.0.0.1:${server.address.port}")
        // Frames run only when the clock moves: a shown dialog lays itself out again on every frame
        // (DialogButtonSpacing), which would keep an idling looper busy for ever.
        ShadowChoreographer.setPaused(true)
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
        // The device is online: uploads wait for a validated network.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        session("token-42", SignedInUser(42, "eater@example.org", "Eater", "user"))
    }

    @After
    fun tearDown() {
        session(null, null)
        server.stop(0)
        System.clearProperty("fitme.api.base.url")
    }

    private fun answer(method: String, body: JSONObject?): JSONObject = synchronized(entries) {
        when (method) {
            "POST" -> JSONObject().put("requestId", body!!.getString("requestId")).put("revision", 1)
                .put("source", if (body.optString("mode") == "manual") "manual" else "photo")
                .put("items", JSONArray().put(JSONObject().put("id", entries.length() + 1).put("name", body.optString("name", "Порция"))
                    .put("grams", body.optDouble("grams", 200.0)).put("kcal", 250).put("proteinG", 10).put("fatG", 5).put("carbsG", 30)))
                .also { entries.put(it) }
            "DELETE" -> JSONObject().also { (entries.length() - 1 downTo 0).filter { entries.getJSONObject(it).getString("requestId") == body!!.getString("requestId") }.forEach(entries::remove) }
            else -> JSONObject().put("intakeKcal", 250 * entries.length()).put("energy", JSONObject().put("spentSoFar", 1200).put("complete", false))
                .put("nutritionTarget", JSONObject().put("kcal", 2000).put("proteinG", 90).put("fatG", 70).put("carbsG", 250)).put("entries", JSONArray(entries.toString()))
        }
    }

    private fun session(token: String?, user: SignedInUser?) = listOf("accessToken" to token, "user" to user).forEach { (name, value) ->
        AuthSession::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    private fun entry(requestId: String, name: String, kcal: Int) = entries.put(JSONObject().put("requestId", requestId).put("revision", 2).put("source", "photo")
        .put("items", JSONArray().put(JSONObject().put("id", 7).put("name", name).put("grams", 200).put("kcal", kcal).put("proteinG", 12).put("fatG", 6).put("carbsG", 60))))

    // The day is drawn once before its first request is made.
    private fun open(): ActivityController<FoodDiaryActivity> = Robolectric.buildActivity(FoodDiaryActivity::class.java, Intent(context, FoodDiaryActivity::class.java)).setup()
        .also { await<Call>("the day") { calls.firstOrNull() } }

    // Runs the main looper (and its clock) while background threads answer.
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; calls: " + calls.map { "${it.method} ${it.query} ${it.body}" } + "; work: " + WorkManager.getInstance(context).getWorkInfosByTag(FoodDiaryWorker::class.java.name).get())
    }

    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    private fun text(root: View) = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }
    private fun View.click(label: String) = views(this).first { it.contentDescription == UiLocalizer.ui(label) || (it is Button && it.text.toString() == UiLocalizer.ui(label)) }.performClick()
    private fun draft(id: String) = FoodDiaryStore(context).use { it.get(id, 42) }

    @Test
    fun dayViewShowsTheBackendDayAndMovesBetweenDays() {
        entry("r1", "Гречка", 320)
        val screen = open().get().window.decorView
        await("the day's item") { text(screen).takeIf { "Гречка" in it && "320" in it } }
        assertTrue(views(screen).any { it is FoodMacrosTableView })
        screen.click("Предыдущий день")
        await("the previous day") { calls.firstOrNull { it.query == "date=${LocalDate.now().minusDays(1)}" } }
    }

    @Test
    fun photoGoesThroughPortionsUploadAndStatusIntoTheDay() {
        val activity = open().get()
        activity.window.decorView.click("Сфотографировать")
        val camera = shadowOf(activity).nextStartedActivityForResult
        val output = camera.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(context.filesDir, "food-camera/42/${output.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        val selection = views(activity.window.decorView).filterIsInstance<FoodSelectionView>().single()
        // Stands for a portion outlined with a finger.
        selection.restore(JSONArray("""[{"percent":75,"count":2,"points":[[0.1,0.1],[0.6,0.1],[0.6,0.7],[0.1,0.7]]}]"""))
        hold = CountDownLatch(1)
        activity.window.decorView.click("Отправить")
        await("the processing status") { text(activity.window.decorView).takeIf { UiLocalizer.ui("Обрабатываем фото") in it } }
        hold.countDown()
        val post = await("the upload") { calls.firstOrNull { it.method == "POST" } }.body!!
        assertEquals(1, post.getJSONArray("regionImages").length())
        assertEquals(75, post.getJSONArray("regions").getJSONObject(0).getInt("percent"))
        await("the item in the day") { text(activity.window.decorView).takeIf { activity.mode == "stats" && "Порция" in it && "250" in it } }
        assertEquals("ready", draft(post.getString("requestId"))!!.state)
    }

    @Test
    fun refusedPhotoUploadShowsErrorAndRetrySendsTheSameDraft() {
        refuse = 422
        FoodDiaryStore(context).use { it.put("p1", 42, JSONObject().put("requestId", "p1").put("date", today).put("mode", "whole_photo").put("regions", JSONArray())) }
        val activity = open().get()
        await("the refused upload") { draft("p1")?.takeIf { it.state == "error" } }
        // The diary lists the draft; opening it resumes the upload, which is refused again.
        views(activity.window.decorView).first { it is TextView && it.text.toString() == UiLocalizer.ui("Ожидает отправки") }.let { (it.parent.parent as View).performClick() }
        val retry = await("the error state with retry") {
            val finished = WorkManager.getInstance(context).getWorkInfosForUniqueWork("food-42-p1").get().all { it.state.isFinished }
            views(activity.window.decorView).firstOrNull { it.contentDescription == UiLocalizer.ui("Повторить") && it.isShown && finished && calls.count { c -> c.method == "POST" } == 2 }
        }
        refuse = null
        retry.performClick()
        await("the retried upload") { draft("p1")?.takeIf { it.state == "ready" } }
        assertEquals(listOf("p1", "p1", "p1"), calls.filter { it.method == "POST" }.map { it.body!!.getString("requestId") })
    }

    @Test
    fun manualEntryIsCheckedThenSentIntoTheDay() {
        val activity = open().get()
        activity.window.decorView.click("Вручную")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val form = views(dialog.window!!.decorView).filterIsInstance<ManualFoodForm>().single()
        form.grams.setText("180")
        form.submit.performClick()
        assertEquals(UiLocalizer.ui("Укажите название еды или напитка."), form.status.text.toString())
        form.name.setText("Овсянка на молоке")
        form.grams.setText("0")
        form.submit.performClick()
        assertEquals(UiLocalizer.ui("Укажите съеденный вес в граммах."), form.status.text.toString())
        form.grams.setText("180,5")
        form.submit.performClick()
        val post = await("the manual request") { calls.firstOrNull { it.method == "POST" } }.body!!
        assertEquals("manual", post.getString("mode"))
        assertEquals(180.5, post.getDouble("grams"), 0.0)
        await("the entry in the day") { text(activity.window.decorView).takeIf { activity.mode == "stats" && "Овсянка на молоке" in it } }
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun refusedManualEntryShowsTheMessageAndUnlocksTheForm() {
        refuse = 400
        val activity = open().get()
        activity.window.decorView.click("Вручную")
        val form = views((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).window!!.decorView).filterIsInstance<ManualFoodForm>().single()
        form.name.setText("Суп"); form.grams.setText("300")
        form.submit.performClick()
        assertTrue(!form.submit.isEnabled)
        await("the refusal") { form.takeIf { it.submit.isEnabled } }
        assertEquals(UserErrors.message(FoodApiException(400, "")), form.status.text.toString())
        assertTrue(form.name.isEnabled && form.grams.isEnabled)
        assertEquals("error", FoodDiaryStore(context).use { it.pending(42) }.single().state)
    }

    @Test
    fun removingAnItemSendsDeleteAndTakesItOut() {
        entry("r1", "Гречка", 320)
        val activity = open().get()
        await("the item") { views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == "Гречка" } }.let { (it.parent.parent as View).performClick() }
        val form = views((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).window!!.decorView).filterIsInstance<FoodPortionForm>().single()
        form.delete.performClick()
        val delete = await("the delete") { calls.firstOrNull { it.method == "DELETE" } }.body!!
        assertEquals("r1 7 2", "${delete.getString("requestId")} ${delete.getInt("itemId")} ${delete.getInt("revision")}")
        await("the emptied day") { text(activity.window.decorView).takeIf { calls.last().method == "GET" && "Гречка" !in it && !activity.busy } }
    }

    @Test
    fun draftLeftPendingIsSentWhenTheDiaryOpensAgain() {
        FoodDiaryStore(context).use { it.put("left", 42, JSONObject().put("requestId", "left").put("date", today).put("mode", "whole_photo").put("regions", JSONArray())) }
        open()
        await("the pending draft sent") { draft("left")?.takeIf { it.state == "ready" } }
        assertEquals("left", calls.single { it.method == "POST" }.body!!.getString("requestId"))
    }

    @Test
    fun healthConnectChangeRefreshesTodaysStats() {
        open()
        val loads = calls.size
        val now = System.currentTimeMillis()
        HealthDataUpdates.committed(42, now - 60_000, now)
        await("the refresh") { calls.takeIf { it.size > loads && it.last().query == "date=$today" } }
    }
}
