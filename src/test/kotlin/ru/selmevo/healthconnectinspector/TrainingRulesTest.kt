/*
 * Checks the pure rules behind the weekly review and the plan-request refusals. It covers the week
 * range, completion, mean and gauge parsing in WeeklyReviewMath, and the message
 * TrainingPlanRequestException builds for a limit refusal, each by fixed inputs compared directly.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.selmevo.healthconnectinspector.sync.TrainingPlanRequestException

/** The rules the weekly review and the plan requests rest on. */
class TrainingRulesTest {
    @Test
    fun weeklyReviewCoversThePreviousMondayToSundayWeek() {
        // 2026-12-14 is a Monday: the review is still of the week before.
        assertEquals(LocalDate.parse("2026-12-07") to LocalDate.parse("2026-12-13"), WeeklyReviewMath.previousWeek(LocalDate.parse("2026-12-14")))
        // Sunday the 20th gives the same range as Monday the 14th, so any day of a week maps to
        // the whole Monday-to-Sunday week before it.
        assertEquals(LocalDate.parse("2026-12-07") to LocalDate.parse("2026-12-13"), WeeklyReviewMath.previousWeek(LocalDate.parse("2026-12-20")))
    }

    @Test
    fun completionIsClampedAndUnknownWithoutAPlanOrMatches() {
        // The second value over the first as a percentage: 5 over 2 is clamped to 100, and 1 over
        // 3 gives 33.
        assertEquals(100, WeeklyReviewMath.completion(2, 5))
        assertEquals(33, WeeklyReviewMath.completion(3, 1))
        // A zero first value or a null second one yields null rather than a percentage.
        assertNull(WeeklyReviewMath.completion(0, 0))
        assertNull(WeeklyReviewMath.completion(3, null))
        assertNull(WeeklyReviewMath.mean(listOf(Double.NaN)))
    }

    @Test
    fun gaugeReadsTheLastNumberBeforeItsScale() {
        // The comma counts as a decimal point: 7.5 on a scale of 10 gives 75.
        assertEquals(75, WeeklyReviewMath.gauge("Сон: 7,5/10"))
        assertEquals(50, WeeklyReviewMath.gauge("Выполнение плана: 50% · 1/2"))
        assertNull(WeeklyReviewMath.gauge("Тренировки: 2"))
    }

    @Test
    fun limitRefusalsNameTheLimitAndWhatWasKept() {
        // Status 429 with a limit code: the Russian text names the daily limit of five and says
        // the plan was not created, while setting adjustment swaps that for changes not applied.
        val created = TrainingPlanRequestException(429, "purpose_limit").userMessage("ru")
        assertTrue(created, created.startsWith("Достигнут дневной лимит AI-запросов по планам (5).") && "План не создан." in created)
        val adjusted = TrainingPlanRequestException(429, "plan_month_limit", adjustment = true).userMessage("ru")
        assertTrue(adjusted, "Изменения не применены." in adjusted && "следующем месяце" in adjusted)
    }
}
