/*
 * Holds guards for exercise route uploads, each throwing when its check fails.
 */
package ru.selmevo.healthconnectinspector.sync

object ExerciseRouteUpload {
    fun requireOwner(owner: Long, current: Long?) {
        // A non-positive owner or an unknown current account fails even when the two values are
        // equal.
        if (owner <= 0L || current == null || owner != current) {
            throw IllegalStateException("Route belongs to another account")
        }
    }

    @Throws(SyncAcknowledgementException::class)
    fun requireAcknowledgement(expected: Int, accepted: Int?) {
        // An expected count of 0 or less skips the check. Otherwise a null accepted count, or 4
        // against an expected 5, throws.
        if (expected > 0 && accepted != expected) {
            throw SyncAcknowledgementException()
        }
    }
}
