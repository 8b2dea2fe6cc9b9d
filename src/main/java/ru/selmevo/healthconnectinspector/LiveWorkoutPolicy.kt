/*
 * Holds the update interval and pure helpers for shared live workouts: a random URL-safe token, a
 * capped expiry and an average pace.
 */
package ru.selmevo.healthconnectinspector

import java.security.SecureRandom
import java.util.Base64

object LiveWorkoutPolicy {
    const val UPDATE_MS = 30_000L

    const val DAY_MS = 86_400_000L

    fun newToken(): String {
        // 32 random bytes encode to 43 characters of unpadded URL-safe Base64.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * The share lasts one day past the end, capped at two days from start. For example, an end 3 h
     * after start gives end plus one day, and a null end gives start plus two days.
     */
    fun expiry(start: Long, end: Long?): Long = minOf(start + 2L * DAY_MS, (end ?: start + DAY_MS) + DAY_MS)

    /**
     * Seconds per kilometre; 1800 s over 5000 m gives 360. Null when meters is null, non-finite or
     * not positive.
     */
    fun averagePace(seconds: Double, meters: Double?): Double? = meters?.takeIf { it.isFinite() && it > 0.0 }?.let { seconds * 1_000.0 / it }
}
