/*
 * Fetches the admin statistics overview through a new API client and returns the report unchanged.
 */
package ru.selmevo.healthconnectinspector

import ru.selmevo.healthconnectinspector.sync.AdminStatisticsApiClient
import ru.selmevo.healthconnectinspector.sync.AdminStatisticsReport

internal suspend fun loadAdminStatisticsReport(): AdminStatisticsReport {
    return AdminStatisticsApiClient().overview()
}
