/*
 * Groups request, token and cost totals as immutable values; unknownCostRequests defaults to zero.
 */
package ru.selmevo.healthconnectinspector.sync

data class AiMonthStatistics(
    val requests: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val totalTokens: Long,
    val costUsd: Double,
    val unknownCostRequests: Int = 0
)
