/*
 * Keeps the visible slice of a workout timeline as start and window seconds. transform zooms
 * around a focus point and pan shifts the slice, both clamping it inside the workout.
 */
package ru.selmevo.healthconnectinspector

import kotlin.math.abs
import kotlin.math.max

/** Visible time interval of a workout chart, zoomable and pannable. */
class WorkoutChartViewport(durationSeconds: Double) {
    val duration = durationSeconds.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
    /**
     * Zoom floor: a 3600 s workout gives max(15, 56.25) = 56.25 s, while a 10 s workout is capped
     * to 10.
     */
    private val minimumWindow = max(15.0, duration / 64.0).coerceAtMost(duration)

    var start = 0.0
        private set

    var window = duration
        private set

    val end get() = start + window
    val isZoomed get() = window < duration - 0.001

    fun secondsAt(fraction: Double) = start + fraction.coerceIn(0.0, 1.0) * window

    fun fractionAt(seconds: Double) = (seconds - start) / window

    fun transform(scale: Double, previousFocus: Double, focus: Double) {
        if (!scale.isFinite() || scale <= 0.0 || !previousFocus.isFinite() || !focus.isFinite()) return
        val focusSeconds = secondsAt(previousFocus)
        window = (window / scale).coerceIn(minimumWindow, duration)
        // Keeps the second that was under previousFocus at fraction focus in the new window, then
        // clamps start to [0, duration - window].
        start = (focusSeconds - focus.coerceIn(0.0, 1.0) * window).coerceIn(0.0, duration - window)
    }

    fun pan(fraction: Double) {
        if (fraction.isFinite()) start = (start - fraction * window).coerceIn(0.0, duration - window)
    }
}
