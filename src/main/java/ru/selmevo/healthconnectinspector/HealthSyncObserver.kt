/*
 * Feeds every health-data change into handleHealthChange, sharing one revision holder between
 * calls so already handled revisions stay skipped.
 */
package ru.selmevo.healthconnectinspector

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.collectLatest

import ru.selmevo.healthconnectinspector.sync.HealthDataUpdates

/**
 * collectLatest cancels the running handler whenever a newer change arrives. The call suspends
 * until the flow ends or the caller is cancelled.
 */
internal suspend fun FoodDiaryActivity.observeHealthSync(last: Ref.LongRef) =
    HealthDataUpdates.changes.collectLatest { change -> handleHealthChange(last, change) }
