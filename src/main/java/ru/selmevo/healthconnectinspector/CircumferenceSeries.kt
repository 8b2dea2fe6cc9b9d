/*
 * Pairs a series key with its display title and colour.
 */
package ru.selmevo.healthconnectinspector

internal data class CircumferenceSeries(val key: String, val title: String, val color: Int)
