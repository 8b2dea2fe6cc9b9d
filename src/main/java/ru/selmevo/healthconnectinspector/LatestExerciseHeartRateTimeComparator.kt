/*
 * Orders heart rate samples by their time, earliest first, using compareValues; samples taken at
 * the same instant compare as 0.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.HeartRateRecord
import kotlin.comparisons.compareValues

class LatestExerciseHeartRateTimeComparator : Comparator<HeartRateRecord.Sample> {
    override fun compare(a: HeartRateRecord.Sample, b: HeartRateRecord.Sample): Int {
        return compareValues(a.time, b.time)
    }
}
