package ru.selmevo.healthconnectinspector

import android.location.Location

/**
 * Turns raw GPS fixes into accepted steps and a smoothed speed. Stale, inaccurate and impossible
 * fixes are dropped; the speed is the accepted distance over the accepted time of the last 15 s.
 */
class GpsPaceFilter(private val limitKmh: Double) {
    data class Fix(val timeMs: Long, val lat: Double, val lon: Double, val accuracy: Double, val speed: Double?)

    private var last: Fix? = null
    private val window = ArrayDeque<Triple<Long, Double, Double>>() // fix time, metres, seconds
    /** Speed of the last fix in m/s when it was accepted, else null. */
    var acceptedSpeed: Double? = null; private set
    var acceptedDistance = 0.0; private set
    var acceptedDurationSeconds = 0.0; private set

    fun reset() {
        last = null
        window.clear()
        acceptedSpeed = null
        acceptedDistance = 0.0
        acceptedDurationSeconds = 0.0
    }

    /** Returns the smoothed speed in m/s, 0.0 when standing, or null while there is too little clean data. */
    fun add(fix: Fix, nowMs: Long): Double? {
        acceptedSpeed = null
        acceptedDistance = 0.0
        acceptedDurationSeconds = 0.0
        // A fix older than 5 s is a cached position; one worse than 25 m cannot measure pace.
        if (nowMs - fix.timeMs > 5_000L || !fix.accuracy.isFinite() || fix.accuracy > 25.0) return null
        val previous = last
        if (previous != null && fix.timeMs <= previous.timeMs) return null
        last = fix
        if (previous == null || fix.timeMs - previous.timeMs > 6_000L) {
            // First fix, or after a gap: it anchors the next step and adds no distance.
            window.clear()
            acceptedSpeed = fix.speed ?: 0.0
            return null
        }
        val seconds = (fix.timeMs - previous.timeMs) / 1_000.0
        val result = FloatArray(1)
        Location.distanceBetween(previous.lat, previous.lon, fix.lat, fix.lon, result)
        val meters = result[0].toDouble()
        // A jump faster than the sport allows is a bad fix: it only re-anchors.
        if (meters / seconds * 3.6 > limitKmh) { window.clear(); return null }
        val speed = fix.speed ?: (meters / seconds)
        // Below 0.5 m/s the movement is position noise, so standing adds time but no distance.
        acceptedDistance = if (speed < 0.5) 0.0 else meters
        acceptedDurationSeconds = seconds
        acceptedSpeed = if (speed < 0.5) 0.0 else speed
        window.addLast(Triple(fix.timeMs, acceptedDistance, seconds))
        while (fix.timeMs - window.first().first > 15_000L) window.removeFirst()
        val time = window.sumOf { it.third }
        return if (time < 5.0) null else window.sumOf { it.second } / time
    }

    companion object {
        /** Seconds per kilometre for a speed in m/s; null when standing or unknown. */
        fun paceSeconds(speed: Double?): Double? = speed?.takeIf { it > 0.0 }?.let { 1_000.0 / it }
    }
}
