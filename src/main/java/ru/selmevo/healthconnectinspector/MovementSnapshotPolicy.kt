/*
 * Picks the snapshot to keep: a ready incoming one, else a ready previous one with the same
 * non-blank step source, else null.
 */
package ru.selmevo.healthconnectinspector

internal object MovementSnapshotPolicy {
    fun choose(
        incoming: MovementSnapshot,
        previous: MovementSnapshot?
    ): MovementSnapshot? = when {
        incoming.ready -> incoming
        previous?.ready == true &&
            !incoming.stepSource.isNullOrBlank() &&
            incoming.stepSource == previous.stepSource -> previous
        else -> null
    }
}
