package ru.selmevo.healthconnectinspector

/** Means of the days that had a measurement in the same time-of-day window. */
internal object TimeMatchedBaseline {
    /** NaN when no day was measured, so the tile shows no comparison rather than zero. */
    fun measuredMean(values: List<Double>): Double =
        values.filter { it.isFinite() }.takeIf { it.isNotEmpty() }?.average() ?: Double.NaN
}
