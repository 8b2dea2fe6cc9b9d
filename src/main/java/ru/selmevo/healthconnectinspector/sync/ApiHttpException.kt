/*
 * An IOException holding the status code, request path and response body, with a fixed message.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.IOException

class ApiHttpException(
    val statusCode: Int,
    val requestPath: String,
    val responseBody: String
) : IOException("Request failed")
