package ru.selmevo.healthconnectinspector

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExerciseCatalogTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // As FitMeApplication does at start.
        ProductionExerciseCatalog.initialize(context)
    }

    @Test
    fun catalogLoadsFromTheAssetAndFindsAnExercise() {
        val lunge = ProductionExerciseCatalog.find("lunge")!!
        assertEquals("Выпады", lunge.guide().copy("ru").title)
        // The English copy comes from the reference translations.
        assertEquals("Reverse lunge", lunge.guide().copy("en").title)
        // Catalog rows the core list already has under another id appear once.
        val ids = ExerciseCatalog.entries.map { it.id }
        assertTrue("lunge" in ids && "pushup" in ids && "push_up" !in ids)
        // A static hold is timed whatever the row says.
        assertEquals("duration", ProductionExerciseCatalog.find("side_plank")!!.metric)
    }

    @Test
    fun mentionsInPlanTextMapToExercises() {
        val text = "Приседания 3×12, отжимания от стены 2×10; выпады 3×8"
        val mentions = ExerciseCatalog.mentions(text)
        assertEquals(listOf("squat", "wall_pushup", "lunge"), mentions.map { it.exercise.id })
        assertEquals("отжимания от стены", text.substring(mentions[1].start, mentions[1].end))
    }

    @Test
    fun coreExerciseIsNotLinkedToAVariantItDoesNotDescribe() {
        // Weighted squats and push-ups against a wall are other exercises.
        assertTrue(ExerciseCatalog.mentions("Приседания с гантелями 3×10").isEmpty())
        assertNull(ExerciseCatalog.mentions("Push-ups against the wall").firstOrNull { it.exercise.id == "pushup" })
    }
}
