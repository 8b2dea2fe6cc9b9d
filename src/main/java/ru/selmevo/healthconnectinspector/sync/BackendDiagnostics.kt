/*
 * Holds one snapshot of backend, database and gateway check results, with each nullable detail
 * able to be absent regardless of the Boolean flags.
 */
package ru.selmevo.healthconnectinspector.sync

data class BackendDiagnostics(
    val backendOk: Boolean,
    val databaseOk: Boolean,
    val databaseLatencyMs: Int?,
    val gatewayReachable: Boolean,
    val gatewayDnsOk: Boolean,
    val gatewayIp: String?,
    val gatewayHttpStatus: Int?,
    val gatewayLatencyMs: Int?,
    val gatewayError: String?
)
