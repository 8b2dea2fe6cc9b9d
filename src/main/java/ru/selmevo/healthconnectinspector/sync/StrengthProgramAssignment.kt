package ru.selmevo.healthconnectinspector.sync

/** Результат назначения программы на даты. */
data class StrengthProgramAssignment(
    val created: Boolean,
    val sessionCount: Int,
    val firstDate: String?,
    val endDate: String?,
)
