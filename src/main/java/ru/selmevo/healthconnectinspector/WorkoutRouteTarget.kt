/*
 * Identifies the exercise a route belongs to: user id, exercise id, external record UUID, provider
 * package and time window. fromExercise builds it from an exercise JSON and returns null if any
 * field fails validation. json writes it with instants as ISO-8601 strings, and restore reads that
 * output back, so the two must keep the same keys.
 */
package ru.selmevo.healthconnectinspector

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.UUID

import org.json.JSONObject

data class WorkoutRouteTarget(
    val user: Long,
    val exercise: Long,
    val record: String,
    val packageName: String,
    val start: Instant,
    val end: Instant
) {
    fun json(): JSONObject = JSONObject()
        .put("user", user)
        .put("exercise", exercise)
        .put("record", record)
        .put("packageName", packageName)
        .put("start", start.toString())
        .put("end", end.toString())

    companion object {
        // Every check throws inside runCatching, so any of these gives null instead of an
        // exception: null input, a missing field, a record id that is not a UUID, a non-positive
        // id, a package name without a dot, a review account, no signed-in user, or an end that is
        // not after the start.
        fun fromExercise(exercise: JSONObject?): WorkoutRouteTarget? = runCatching {
            val item = requireNotNull(exercise)
            // fromString only validates the id; the original string is stored unchanged.
            val record = item.getString("external_record_id").also(UUID::fromString)
            val id = item.getLong("id")
            val provider = item.getString("package_name")
            require(id > 0 && provider.contains('.') && !AuthSession.isReviewAccount)
            WorkoutRouteTarget(
                requireNotNull(AuthSession.user?.id),
                id,
                record,
                provider,
                parseTime(item, "started_at"),
                parseTime(item, "ended_at")
            ).also { require(it.end > it.start) }
        }.getOrNull()

        // Falls back to a zone-less "yyyy-MM-dd HH:mm:ss" timestamp read as UTC.
        private fun parseTime(item: JSONObject, name: String): Instant {
            val value = item.getString(name)
            // Instant.parse needs a zone designator, so a value with no zone fails here and takes
            // the fallback.
            return runCatching { Instant.parse(value) }
                .getOrElse { LocalDateTime.parse(value.replace(' ', 'T')).toInstant(ZoneOffset.UTC) }
        }

        // Unlike fromExercise, this does no validation, and it throws on malformed JSON or a
        // missing key.
        fun restore(json: String): WorkoutRouteTarget {
            val source = JSONObject(json)
            return WorkoutRouteTarget(
                source.getLong("user"),
                source.getLong("exercise"),
                source.getString("record"),
                source.getString("packageName"),
                Instant.parse(source.getString("start")),
                Instant.parse(source.getString("end"))
            )
        }
    }
}
