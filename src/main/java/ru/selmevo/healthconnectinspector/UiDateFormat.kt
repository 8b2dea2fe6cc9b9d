package ru.selmevo.healthconnectinspector

import java.time.format.DateTimeFormatter

/** Dates as the screens show them: dd.MM.yyyy. */
object UiDateFormat {
    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    // An ISO date or timestamp ("2026-12-17", "2026-12-17T08:30:00Z"); anything else stays as given.
    fun date(value: String): String =
        runCatching { java.time.LocalDate.parse(value.take(10)).format(dateFormatter) }.getOrDefault(value)
}
