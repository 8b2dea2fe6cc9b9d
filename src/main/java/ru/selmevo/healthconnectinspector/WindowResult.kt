package ru.selmevo.healthconnectinspector

/**
 * Window bounds are in minutes. Pace and average heart rate may be absent.
 */
internal data class WindowResult(val startMinute:Int,val endMinute:Int,val paceSeconds:Double?,val avgHr:Double?)
