/*
 * Orders resting heart rate samples by ascending time, oldest sample first.
 */
package ru.selmevo.healthconnectinspector

import androidx.health.connect.client.records.RestingHeartRateRecord

private val restingHeartRateSamplesComparator = Comparator<RestingHeartRateRecord> { first, second -> first.time.compareTo(second.time) }
