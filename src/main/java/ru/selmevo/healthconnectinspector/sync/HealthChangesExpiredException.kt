package ru.selmevo.healthconnectinspector.sync

/**
 * Health Connect no longer holds the changes after a stored token; only a history sync recovers.
 */
class HealthChangesExpiredException(val kind: String) : IllegalStateException("Health Connect changes token expired: $kind")
