/*
 * Orders exercise sessions by start time, latest first, by swapping the arguments to
 * compareValues; equal start times compare as 0.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.ExerciseSessionRecord
import kotlin.comparisons.compareValues

class LatestExerciseStartTimeDescendingComparator : Comparator<ExerciseSessionRecord> {
    override fun compare(a: ExerciseSessionRecord, b: ExerciseSessionRecord): Int {
        return compareValues(b.startTime, a.startTime)
    }
}
