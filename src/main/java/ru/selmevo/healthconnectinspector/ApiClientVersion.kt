/*
 * Sets a fixed version code, the app's language code and the device time zone ID as request
 * headers on an HttpURLConnection.
 */
package ru.selmevo.healthconnectinspector

import java.net.HttpURLConnection
import java.time.ZoneId

object ApiClientVersion {
    const val HEADER = "X-FitMe-Version-Code"

    /**
     * Call this before connecting, because HttpURLConnection rejects request properties once
     * connected.
     */
    fun apply(connection: HttpURLConnection) {
        connection.setRequestProperty(HEADER, "107")
        val languageCode = AppLanguage.requestCode()
        connection.setRequestProperty("Accept-Language", languageCode)
        connection.setRequestProperty("X-FitMe-Response-Language", languageCode)
        connection.setRequestProperty("X-SelfTrainee-Timezone", ZoneId.systemDefault().id)
    }
}
