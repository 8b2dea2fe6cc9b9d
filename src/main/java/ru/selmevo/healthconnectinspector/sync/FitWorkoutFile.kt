/*
 * Pairs a workout file name with its raw byte content.
 */
package ru.selmevo.healthconnectinspector.sync

data class FitWorkoutFile(val filename: String, val bytes: ByteArray)
