package ru.selmevo.healthconnectinspector.sync

import org.json.JSONArray

/** Программа силовых тренировок. */
data class StrengthProgram(
    val id: Long,
    val slug: String,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val level: String,
    val equipment: String,
    val daysPerWeek: Int,
    val durationDays: Int?,                   // общая длительность
    val durationWeeks: Int?,
    val sessionMinutes: Int?,
    val days: JSONArray? = null,
    val equipmentItems: List<StrengthProgramEquipment> = emptyList(),   // нужное оборудование
    val bannerUrl: String? = null,            // баннер программы
    val audience: String = "any",
    val difficultyLevel: Int = 1,
    val variants: JSONArray = JSONArray(),
)
