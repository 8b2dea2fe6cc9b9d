/*
 * Orders exercise sessions by start time, earliest first, using compareValues on the two start
 * instants; equal start times compare as 0.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.ExerciseSessionRecord
import kotlin.comparisons.compareValues

class DailyRecoveryTimelineStartTimeComparator : Comparator<ExerciseSessionRecord> {
    override fun compare(a: ExerciseSessionRecord, b: ExerciseSessionRecord): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
