/*
 * Orders exercise sessions newest first by comparing start times in reverse.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.ExerciseSessionRecord

private val recentWorkoutsComparator = Comparator<ExerciseSessionRecord> { first, second -> second.startTime.compareTo(first.startTime) }
