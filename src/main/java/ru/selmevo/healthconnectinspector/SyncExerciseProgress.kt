/*
 * Waits for the checklist's pending sync job, if any, then syncs progress tagged with a
 * fingerprint of its source.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context

internal suspend fun PlanExerciseChecklist.syncExerciseProgress(context: Context) {
    syncJob?.join()
    ExerciseProgressSync.sync(
        context.applicationContext,
        userId,
        workout.id,
        key,
        PlanExerciseSteps.fingerprint(source),
    )
}
