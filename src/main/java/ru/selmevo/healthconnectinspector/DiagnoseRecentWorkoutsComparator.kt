/*
 * Orders exercise sessions newest first by descending start time.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.ExerciseSessionRecord

private val recentWorkouts = Comparator<ExerciseSessionRecord> { a, b -> b.startTime.compareTo(a.startTime) }
