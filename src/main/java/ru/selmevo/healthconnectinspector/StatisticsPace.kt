/*
 * Formats seconds per kilometre as m:ss, so 330.4 rounds to 330 and prints as 5:30, and unusable
 * input prints as a dash.
 */
package ru.selmevo.healthconnectinspector

import java.util.Locale
import kotlin.math.roundToLong

internal object StatisticsPace {
    fun format(secondsPerKm: Double): String {
        if (!secondsPerKm.isFinite() || secondsPerKm <= 0 || secondsPerKm > Int.MAX_VALUE) return "—"
        val seconds = secondsPerKm.roundToLong()
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    }
}
