/*
 * Retries a request only while it fails with HTTP 409 on the today-summary path, waiting 5 seconds
 * between tries. Any other failure is rethrown at once. After 19 busy attempts, the last failure
 * goes to onBusyExhausted and is then rethrown.
 */
package ru.selmevo.healthconnectinspector.sync

import java.net.HttpURLConnection
import kotlinx.coroutines.delay
import ru.selmevo.healthconnectinspector.ApiFailure

object SummaryBusyRetry {
    private const val MAX_REQUESTS = 19
    suspend fun <T> run(wait: suspend (Long) -> Unit = { delay(it) }, onBusyExhausted: (ApiFailure) -> Unit = {}, request: suspend () -> T): T {
        for (attempt in 0 until MAX_REQUESTS) {
            try {
                return request()
            } catch (error: ApiFailure) {
                if (error.status != HttpURLConnection.HTTP_CONFLICT || error.path != "/api/v1/summary/today") {
                    throw error
                }
                // The final attempt reports the failure instead of waiting.
                if (attempt == MAX_REQUESTS - 1) {
                    onBusyExhausted(error)
                    throw error
                }
                wait(5_000L)
            }
        }
        error("Assessment retry budget exhausted")
    }
}
