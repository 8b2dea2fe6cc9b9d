/*
 * Reports an app open with the token and turns any thrown failure into false.
 */
package ru.selmevo.healthconnectinspector

internal class ReportAppOpen(private val token: String) {
    suspend fun run(): Boolean =
        runCatching { AppOpenReporter.report(token) }.isSuccess
}
