/*
 * Home metrics refresh simply delegates to the server-based refresh for the user.
 */
package ru.selmevo.healthconnectinspector

internal suspend fun MainActivity.refreshHomeMetrics(userId: Long) {
    refreshHomeMetricsFromServer(userId)
}
