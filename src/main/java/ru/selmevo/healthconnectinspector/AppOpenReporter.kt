/*
 * Posts an authenticated app-open notice with no request body and succeeds only on a 2xx status.
 */
package ru.selmevo.healthconnectinspector

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object AppOpenReporter {
    @Throws(IOException::class)
    fun report(token: String) {
        val connection = (URL("${AppConfig.API_BASE_URL}/api/v1/app/open").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            ApiClientVersion.apply(connection)
            // Reading the response code sends the request; network errors escape as IOException,
            // and non-2xx statuses as IllegalStateException.
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IllegalStateException("Check failed.")
            }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
    }
}
