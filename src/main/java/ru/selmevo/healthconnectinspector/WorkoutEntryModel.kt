/*
 * Holds the sport choices, text parsing and validation bounds for manually entered workouts. Each
 * sport pairs an English type key with a Russian label, and Entry checks itself against that list
 * and the catalog's distance rule.
 */
package ru.selmevo.healthconnectinspector

import java.time.OffsetDateTime
import java.util.UUID

internal object WorkoutEntryModel {
    val sports = FreeTempoSports.all.map { it.type to it.ru } + listOf(
        "strength training" to "Силовая тренировка",
        "yoga" to "Йога",
        "pilates" to "Пилатес",
        "cardio" to "Кардио",
        "hiit" to "Интервальная тренировка",
        "pool swimming" to "Плавание в бассейне",
        "indoor cycling" to "Велотренажёр",
        "treadmill" to "Беговая дорожка",
        "indoor rowing" to "Гребной тренажёр",
        "elliptical" to "Эллиптический тренажёр",
        "stair stepper" to "Степпер",
        "stretching" to "Растяжка",
        "dance" to "Танцы",
        "boxing" to "Бокс",
        "tennis" to "Теннис",
        "basketball" to "Баскетбол",
        "volleyball" to "Волейбол",
        "other" to "Другая тренировка"
    )

    fun hasDistance(sport: String) =
        SportTypeCatalog.isSpatial(SportTypeCatalog.kind(sport))

    /**
     * Accepts a comma as the decimal separator, so " 3,5 " gives 3.5. Unparsable text, NaN and
     * infinities give null.
     */
    fun number(raw: String): Double? =
        raw.trim().replace(',', '.').toDoubleOrNull()
            ?.takeIf { it.isFinite() }

    /**
     * Case-insensitive match on a .fit, .tcx or .gpx extension with an optional .gz. For example,
     * ride.FIT.gz passes and ride.gz fails.
     */
    fun formatSupported(name: String) =
        name.matches(Regex("(?i).+\\.(fit|tcx|gpx)(\\.gz)?$"))

    data class Entry(
        val id: String = UUID.randomUUID().toString(),
        val sport: String,
        val start: OffsetDateTime,
        val minutes: Double,
        val kcal: Double,
        val distanceKm: Double?
    ) {
        // Seconds are truncated: 1.5 minutes adds 90 s, but 0.01 minutes adds 0 s.
        val end: OffsetDateTime get() = start.plusSeconds((minutes * 60).toLong())

        // Duration must be between one second and one day, and the end may be at most a minute in
        // the future. Distance is checked only for spatial sports; for others any value, including
        // null, passes.
        fun valid(now: OffsetDateTime = OffsetDateTime.now()) =
            sport in sports.map { it.first } &&
                minutes.isFinite() && minutes in (1.0 / 60.0)..1_440.0 &&
                kcal.isFinite() && kcal in 0.0..30_000.0 &&
                start.year >= 1970 && end <= now.plusSeconds(60) &&
                (!hasDistance(sport) || distanceKm?.isFinite() == true && distanceKm in 0.0..2_000.0)
    }
}
