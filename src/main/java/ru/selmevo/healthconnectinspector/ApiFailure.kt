/*
 * Wraps a failed HTTP call as an IOException with its status, URL path and the server's request
 * ID, and passes each one built by from to RemoteDiagnostics.
 */
package ru.selmevo.healthconnectinspector

import java.io.IOException
import java.net.HttpURLConnection

class ApiFailure(
    val status: Int,
    val path: String,
    val requestId: String
) : IOException("Request failed") {
    companion object {
        /**
         * A response with no X-Request-ID header gives an empty requestId, not null.
         */
        fun from(connection: HttpURLConnection, status: Int): ApiFailure =
            ApiFailure(
                status = status,
                path = connection.url.path,
                requestId = connection.getHeaderField("X-Request-ID").orEmpty()
            ).also { RemoteDiagnostics.record("http.failure", it) }
    }
}
