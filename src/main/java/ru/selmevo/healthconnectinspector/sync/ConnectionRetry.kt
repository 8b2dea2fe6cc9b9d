/*
 * Runs a connect call and retries only connectivity-type IOExceptions, at most twice, after waits
 * of 2 s and then 5 s. Other IOExceptions are rethrown at once.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.delay

object ConnectionRetry {
    @Throws(IOException::class)
    suspend fun <T> open(
        wait: suspend (Long) -> Unit = { delay(it) },
        connect: () -> T
    ): T {
        var attempt = 0
        while (true) {
            try {
                return connect()
            } catch (error: IOException) {
                val connectivity = error is SocketTimeoutException ||
                    error is UnknownHostException ||
                    error is ConnectException ||
                    error is SocketException
                // attempt reaches 2 after two retries, so the third failure is rethrown: three
                // calls in total.
                if (!connectivity || attempt >= 2) throw error
                wait(if (attempt == 0) 2_000L else 5_000L)
                attempt += 1
            }
        }
    }
}
