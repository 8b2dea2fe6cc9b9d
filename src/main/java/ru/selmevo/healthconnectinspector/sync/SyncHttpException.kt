/*
 * Carries the HTTP status code of a failed sync request as an IOException.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.IOException

class SyncHttpException(val statusCode: Int) : IOException("Sync HTTP $statusCode")
