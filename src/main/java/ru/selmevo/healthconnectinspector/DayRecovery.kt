/*
 * Holds one date's sleep minutes, resting and night heart rates; each value may be null.
 */
package ru.selmevo.healthconnectinspector

import java.time.LocalDate

private data class DayRecovery(val date: LocalDate, val sleepMinutes: Double?, val restingHr: Double?, val nightHr: Double?)
