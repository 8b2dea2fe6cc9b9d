/*
 * Carries one planned workout as an immutable value, with schedule, descriptive text, prescribed
 * exercises or cardio stages, and optional plan, assignment and recording identifiers.
 */
package ru.selmevo.healthconnectinspector.sync

import ru.selmevo.healthconnectinspector.CardioStage
import ru.selmevo.healthconnectinspector.ExercisePrescription

/**
 * Callers that omit the lists get empty ones, and omitted identifier and plan fields stay null.
 */
data class PlannedWorkout(
    val id: Long,
    val date: String,
    val time: String?,
    val type: String,
    val title: String,
    val durationMinutes: Int?,
    val intensity: String,
    val target: String,
    val instructions: String,
    val reason: String,
    val adaptationReason: String?,
    val exercises: List<ExercisePrescription> = emptyList(),
    val stages: List<CardioStage> = emptyList(),
    val planId: Long? = null,
    val createdPlanId: Long? = null,
    val planTitle: String? = null,
    val planFamily: String? = null,
    val programAssignmentId: Long? = null,
    val freeRecordingId: String? = null
)
