/*
 * Formats an ISO-8601 instant as date and time on two lines in the given zone, or a dash for blank
 * or unparsable input.
 */
package ru.selmevo.healthconnectinspector

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object AdminVisitTime {
    fun format(value: String?, zone: ZoneId = ZoneId.systemDefault()): String {
        if (value.isNullOrBlank()) return "—"
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy\nHH:mm:ss").withZone(zone)
        return runCatching { formatter.format(Instant.parse(value)) }.getOrDefault("—")
    }
}
