/*
 * Orders sleep sessions by ascending end time, so the earliest-ending session comes first.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.SleepSessionRecord

private val sleepSessionsComparator = Comparator<SleepSessionRecord> { first, second -> first.endTime.compareTo(second.endTime) }
