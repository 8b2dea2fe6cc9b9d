/*
 * Fetches the backend's diagnostics report with one authenticated GET on the IO dispatcher and
 * maps the JSON reply into a BackendDiagnostics value. The body is read before the status is
 * checked. A non-2xx reply throws ApiFailure. A 2xx reply is parsed leniently: a missing section
 * becomes an empty object, and a missing flag reads as false.
 */
package ru.selmevo.healthconnectinspector.sync

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.ApiFailure
import ru.selmevo.healthconnectinspector.AppConfig

class DiagnosticsApiClient {
    suspend fun run(): BackendDiagnostics = withContext(Dispatchers.IO) {
        val connection = (URL("${AppConfig.API_BASE_URL}/api/v1/diagnostics").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            connection.setRequestProperty("Connection", "keep-alive")

            // Reading responseCode sends the request, and the stream chosen below depends on its
            // value.
            val statusCode = connection.responseCode
            // Error responses carry their body on the error stream
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            // The chosen stream may be null, which leaves body null; the parse below then gets an
            // empty string.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            if (statusCode !in 200..299) {
                throw ApiFailure.from(connection, statusCode)
            }
            val json = JSONObject(body.orEmpty())
            val backend = json.optJSONObject("backend") ?: JSONObject()
            val database = json.optJSONObject("database") ?: JSONObject()
            val gateway = json.optJSONObject("aiGateway") ?: JSONObject()
            BackendDiagnostics(
                backendOk = backend.optBoolean("ok", false),
                databaseOk = database.optBoolean("ok", false),
                databaseLatencyMs = database.optInt("latencyMs").takeIf { database.has("latencyMs") && !database.isNull("latencyMs") },
                gatewayReachable = gateway.optBoolean("reachable", false),
                gatewayDnsOk = gateway.optBoolean("dnsOk", false),
                gatewayIp = gateway.optString("resolvedIp").takeIf { it.isNotBlank() && it != "null" },
                gatewayHttpStatus = gateway.optInt("httpStatus").takeIf { gateway.has("httpStatus") && !gateway.isNull("httpStatus") },
                gatewayLatencyMs = gateway.optInt("latencyMs").takeIf { gateway.has("latencyMs") && !gateway.isNull("latencyMs") },
                gatewayError = gateway.optString("error").takeIf { it.isNotBlank() && it != "null" }
            )
        } finally {
            // Runs on success and on every throw, including the ApiFailure above.
            connection.disconnect()
        }
    }
}
