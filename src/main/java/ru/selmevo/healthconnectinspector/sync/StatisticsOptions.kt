/*
 * Holds whether statistics are available and the sport names offered.
 */
package ru.selmevo.healthconnectinspector.sync

data class StatisticsOptions(val available: Boolean, val sports: List<String>)
