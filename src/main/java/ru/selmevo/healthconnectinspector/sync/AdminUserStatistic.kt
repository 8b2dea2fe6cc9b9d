/*
 * Holds one user's account, AI usage, workout and connection figures as immutable values, with no
 * logic of its own.
 */
package ru.selmevo.healthconnectinspector.sync

/**
 * The last three fields have defaults, so callers may omit them; nullable fields may be absent.
 */
data class AdminUserStatistic(
    val email: String,
    val displayName: String,
    val registeredAt: String,
    val aiRequests: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val totalTokens: Long,
    val costUsd: Double,
    val monthlyTokenLimit: Long?,
    val tokenLimitUsedPercent: Double?,
    val lastAiRequestAt: String?,
    val workoutCount: Int,
    val healthConnected: Boolean,
    val stravaConnected: Boolean,
    val lastAppOpenAt: String? = null,
    val id: Long = 0,
    val unknownCostRequests: Int = 0
)
