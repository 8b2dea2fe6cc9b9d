package ru.selmevo.healthconnectinspector

/**
 * One chart sample: time in seconds, its value, and a segment index that defaults to 0.
 */
internal data class WorkoutChartPoint(val seconds: Long, val value: Double, val segment: Int = 0)
