/*
 * Tracks the newest sequence for one user and day, and rejects older snapshots for that same pair.
 */
package ru.selmevo.healthconnectinspector.sync

class CurrentSnapshotOrder {
    private var user = 0L
    private var day = ""
    private var sequence = 0L

    fun hasLive(user: Long, day: String): Boolean =
        this.user == user && this.day == day && sequence > 0L

    fun accept(user: Long, day: String, sequence: Long): Boolean {
        // A non-positive sequence is accepted without touching the stored state.
        if (sequence <= 0L) return true
        // An equal sequence passes, and a different user or day replaces the stored pair whatever
        // its number.
        if (hasLive(user, day) && sequence < this.sequence) return false
        this.user = user
        this.day = day
        this.sequence = sequence
        return true
    }
}
