/*
 * Keeps calling a suspend fetch until it returns a value. Attempts are skipped while offline, and
 * a failure pushes the next attempt RETRY_MS later.
 */
package ru.selmevo.healthconnectinspector

import java.util.concurrent.CancellationException

class AppUpdateRetryLoop(
    private val nowMillis: () -> Long,
    private val online: () -> Boolean,
    private val awaitWake: suspend (Long) -> Unit,
    private val onFailure: (Exception) -> Unit,
) {
    suspend fun <T> run(fetch: suspend () -> T): T {
        var nextAttempt: Long? = null
        while (true) {
            val now = nowMillis()
            val due = nextAttempt
            // The first attempt runs as soon as the device is online. A failure at t=0 sets the
            // next attempt to 300000, so an earlier wake only sleeps again.
            if (online() && (due == null || now >= due)) {
                try {
                    return fetch()
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    nextAttempt = nowMillis() + RETRY_MS
                    onFailure(failure)
                }
            }
            // Sleep until the next scheduled attempt, or a full retry period when none is due.
            awaitWake(nextAttempt?.let { it - nowMillis() }?.takeIf { it > 0L } ?: RETRY_MS)
        }
    }

    companion object {
        const val RETRY_MS = 5 * 60_000L
    }
}
