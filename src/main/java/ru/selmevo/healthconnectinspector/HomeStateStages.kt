package ru.selmevo.healthconnectinspector

import java.time.LocalDate
import java.util.concurrent.CancellationException

/** The optional stages of one home-state load and the check that its result still applies. */
internal object HomeStateStages {
    /**
     * A stage belongs to the load that began at [started]; a newer load replaces it, so the stage
     * is skipped. Its failure is recorded and leaves what the other stages showed.
     */
    suspend fun loadOptionalStage(activity: MainActivity, started: Long, name: String, block: suspend () -> Unit) {
        if (activity.homeStateLoadStarted != started) return
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            RemoteDiagnostics.record("home.$name.failure", error)
        }
    }

    /** The same user is still signed in and the load's day is still today. */
    fun isCurrentDay(user: Long, date: LocalDate): Boolean =
        AuthSession.user?.id == user && LocalDate.now() == date
}
