/*
 * Fetches the version manifest from the configured API base without caching and parses it into an
 * AppVersionInfo; the finally block disconnects on both success and failure.
 */
package ru.selmevo.healthconnectinspector.sync

import ru.selmevo.healthconnectinspector.AppConfig
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class AppVersionApiClient {
    fun latest(): AppVersionInfo {
        val connection = URL("${AppConfig.API_BASE_URL}/downloads/version.json").openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                useCaches = false
                // Together with useCaches = false, these headers ask the server and any proxy not
                // to return a stale manifest.
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Pragma", "no-cache")
            }
            val code = connection.responseCode
            // Any non-2xx status throws before the body is read.
            if (code !in 200..299) {
                throw IllegalStateException("Version check failed")
            }
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(raw)
            // A missing versionCode makes getLong throw JSONException, and zero or a negative
            // value fails require.
            require(json.getLong("versionCode") > 0L) { "Invalid update version" }
            // A missing versionName becomes an empty string and missing notes become an empty
            // object, but downloadUrl is mandatory.
            val info = AppVersionInfo(
                versionCode = json.getLong("versionCode"),
                versionName = json.optString("versionName"),
                downloadUrl = json.getString("downloadUrl"),
                required = json.optBoolean("required", false),
                notes = json.optJSONObject("notes") ?: JSONObject()
            )
            return info
        } finally {
            connection.disconnect()
        }
    }
}
