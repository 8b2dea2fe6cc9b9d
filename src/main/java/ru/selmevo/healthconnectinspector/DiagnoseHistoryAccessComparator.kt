/*
 * Orders exercise sessions oldest first by ascending start time.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.ExerciseSessionRecord

private val diagnoseWorkoutsChronologically = Comparator<ExerciseSessionRecord> { a, b -> a.startTime.compareTo(b.startTime) }
