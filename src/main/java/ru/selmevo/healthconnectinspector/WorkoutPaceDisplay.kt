package ru.selmevo.healthconnectinspector

internal object WorkoutPaceDisplay {
    // Longest pace, in seconds, that is still shown.
    const val MAX_SECONDS = 900.0

    fun visible(value: Double?): Boolean {
        // Hidden for null, NaN, infinite, zero or negative values and anything above 900; exactly
        // 900 is still shown.
        return value != null && value.isFinite() && value > 0.0 && value <= MAX_SECONDS
    }

    fun value(value: Double?): Double? {
        // Returns null whenever visible() is false, so callers can use one nullable value for both
        // checks.
        return value.takeIf { visible(it) }
    }
}
