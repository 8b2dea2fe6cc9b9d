/*
 * UI tests of the exercise technique pages, run on a plain Activity under Robolectric. Before each
 * test, the catalog is loaded, the language is set to Russian, the key store class is installed
 * and AuthSession is initialized; the session is cleared after each test. The guide is reached
 * three ways: the catalog list opened from the profile overview, the ClickableSpan that
 * ExerciseGuide.link puts on a named exercise, and ExerciseGuide.show with a hand-built entry.
 * Each test reads the latest dialog's TextViews through all, find and texts, which walk the view
 * tree in pre-order.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.selmevo.standin.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExerciseGuideTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun start() {
        ProductionExerciseCatalog.initialize(activity)
        AppLanguage.save(activity, "ru")
        // Installed before AuthSession.initialize is called.
        AndroidKeyStoreStandIn.install()
        AuthSession.initialize(activity)
    }

    @After
    fun signOut() = AuthSession.clear()

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> find(view: View): List<T> = all(view).filterIsInstance<T>()

    private fun texts(view: View) = find<TextView>(view).map { it.text.toString() }

    @Test
    fun libraryFromTheProfileRowSearchNarrowsTheListAndOpensTechnique() {
        // A signed-in user is saved before ProfileOverview is created.
        AuthSession.save("token", SignedInUser(1, "runner@example.com", "Runner", "user", "1990-05-01", "male", 70.0, 180.0))
        // Every callback is a no-op; only the catalog row is used.
        ProfileOverview.create(activity, {}, {}, {}, {}, { _, _, _ -> }).show()
        (find<TextView>(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text.toString() == "Каталог упражнений" }.parent as View).performClick()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val list = find<ListView>(root).single()
        val search = find<EditText>(root).single()
        // With no query, the list holds every catalog entry.
        assertEquals(ExerciseCatalog.entries.size, list.adapter.count)
        search.setText("планка")
        // The query matches both plank exercises by their Russian titles.
        assertEquals(setOf("Планка на предплечьях", "Боковая планка"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as ExerciseGuideEntry).copy("ru").title }.toSet())
        // A search with no match shows the empty state.
        search.setText("zzz")
        assertEquals(0, list.adapter.count)
        assertEquals(View.VISIBLE, list.emptyView.visibility)
        // The Latin query still finds the lunge, and the opened page shows its Russian title.
        search.setText("lunge")
        list.performItemClick(null, 0, 0)
        // Idling the main looper lets the dialog opened by the click appear.
        ShadowLooper.idleMainLooper()
        assertTrue("Выпады" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun exerciseInPlanTextLinksToItsTechniquePage() {
        // link wraps only the exercise name in one ClickableSpan, leaving the set count and the
        // text before it plain.
        val linked = ExerciseGuide.link(activity, "Разминка. Приседания 3×12") as Spanned
        val span = linked.getSpans(0, linked.length, ClickableSpan::class.java).single()
        assertEquals("Приседания", linked.substring(linked.getSpanStart(span), linked.getSpanEnd(span)))
        span.onClick(TextView(activity))
        ShadowLooper.idleMainLooper()
        val page = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // The page shows the exercise's title and its how-to section header.
        assertTrue("Приседание без веса" in page && "Как выполнять" in page)
    }

    @Test
    fun russianPageKeepsItsBuiltInCopyWhenTheReferenceHasOnlyEnglish() {
        val english = ExerciseCopy("Reference lunge", listOf("Step forward"), "", "")
        // Reflection swaps the private copies map of ExerciseReferenceTranslations for one holding
        // only an English copy; finally sets it back to null.
        val copies = ExerciseReferenceTranslations::class.java.getDeclaredField("copies").apply { isAccessible = true }
        copies.set(ExerciseReferenceTranslations, mapOf("catalog:test" to mapOf("en" to english)))
        try {
            // The entry carries both its Russian and English copies and the reference key
            // catalog:test, so lookup finds the injected map.
            ExerciseGuide.show(activity, ExerciseGuideEntry("test", "", ExerciseCopy("Выпад назад", listOf("Шаг назад"), "", ""), english, "", referenceKey = "catalog:test"))
            ShadowLooper.idleMainLooper()
            val page = texts(ShadowDialog.getLatestDialog().window!!.decorView)
            // The built-in Russian title is kept because the reference has no ru copy.
            assertTrue("Выпад назад" in page && "Reference lunge" !in page)
        } finally {
            copies.set(ExerciseReferenceTranslations, null)
        }
    }
}
