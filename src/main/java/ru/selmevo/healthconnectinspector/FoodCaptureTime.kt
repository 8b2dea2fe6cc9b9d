/*
 * Combines the given day with the current clock time and offset.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import java.time.OffsetDateTime

object FoodCaptureTime {
    fun forDay(day: LocalDate, now: OffsetDateTime = OffsetDateTime.now()): OffsetDateTime =
        OffsetDateTime.of(day, now.toLocalTime(), now.offset)
}
