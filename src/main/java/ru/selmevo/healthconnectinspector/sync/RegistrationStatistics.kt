/*
 * Holds registration counts overall and for today, seven and thirty days.
 */
package ru.selmevo.healthconnectinspector.sync

data class RegistrationStatistics(val total: Int, val today: Int, val last7Days: Int, val last30Days: Int)
