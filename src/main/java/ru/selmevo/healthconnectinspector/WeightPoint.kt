/*
 * One weight reading: when it was taken, its kilograms and its source label.
 */
package ru.selmevo.healthconnectinspector

import java.time.Instant

internal data class WeightPoint(val time: Instant, val kg: Double, val source: String)
