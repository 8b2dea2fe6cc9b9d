/*
 * Holds registration counts, monthly AI usage totals and one row per user for the admin statistics
 * screen.
 */
package ru.selmevo.healthconnectinspector.sync

data class AdminStatisticsReport(
    val registrations: RegistrationStatistics,
    val month: AiMonthStatistics,
    val users: List<AdminUserStatistic>
)
