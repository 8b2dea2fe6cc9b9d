/*
 * Redraws sync progress through the activity once per second, from shared references that other
 * code keeps updating.
 */
package ru.selmevo.healthconnectinspector

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import ru.selmevo.healthconnectinspector.sync.HealthSyncProgress

internal class ProgressHeartbeat(
    private val activity: MainActivity,
    private val latestProgress: Ref.ObjectRef<HealthSyncProgress?>,
    private val operationStarted: Ref.LongRef
) {
    suspend fun run() {
        // Never exits by itself; it runs until the calling coroutine is cancelled at the delay.
        while (true) {
            activity.renderProgress(latestProgress, operationStarted)
            delay(1_000)
        }
    }
}
