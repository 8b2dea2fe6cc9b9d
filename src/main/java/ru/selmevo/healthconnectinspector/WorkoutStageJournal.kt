package ru.selmevo.healthconnectinspector

/** Per-stage record of the wall-clock spans spent in each stage and the GPS distance proven in them. */
class WorkoutStageJournal {
    data class Range(val start: Long, val end: Long)

    class Measurement(var complete: Boolean) {
        var meters = 0.0
        var gpsMillis = 0.0
        var gpsSamples = 0
        val ranges = mutableListOf<Range>()
    }

    val stages = mutableMapOf<Int, Measurement>()

    fun active(index: Int, startMs: Long, endMs: Long) {
        if (endMs < startMs) return
        val ranges = stages.getOrPut(index) { Measurement(complete = true) }.ranges
        val last = ranges.lastOrNull()
        // Ticks report back-to-back spans; a gap under a second is clock jitter, not a pause.
        if (last != null && startMs - last.end < 1_000L && startMs >= last.start) ranges[ranges.lastIndex] = Range(last.start, maxOf(last.end, endMs))
        else ranges += Range(startMs, endMs)
    }

    /** Credits one accepted GPS step to the stage that was active at its time, else to the latest active stage. */
    fun gps(timestampMs: Long, distanceM: Double, durationS: Double) {
        val measurement = stages.values.firstOrNull { m -> m.ranges.any { timestampMs in it.start..it.end } }
            ?: stages.values.maxByOrNull { m -> m.ranges.lastOrNull()?.end ?: Long.MIN_VALUE }
            ?: return
        measurement.meters += distanceM
        measurement.gpsMillis += durationS * 1_000
        measurement.gpsSamples++
    }
}
