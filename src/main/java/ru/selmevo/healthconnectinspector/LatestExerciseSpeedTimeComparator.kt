/*
 * Orders speed samples by their time, earliest first, using compareValues; samples taken at the
 * same instant compare as 0.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.SpeedRecord
import kotlin.comparisons.compareValues

class LatestExerciseSpeedTimeComparator : Comparator<SpeedRecord.Sample> {
    override fun compare(a: SpeedRecord.Sample, b: SpeedRecord.Sample): Int {
        return compareValues(a.time, b.time)
    }
}
