package ru.selmevo.healthconnectinspector.sync

/** Оборудование для программы. nameRu/nameEn — название на русском и английском;
 *  required — обязательное или желательное. */
data class StrengthProgramEquipment(val nameRu: String, val nameEn: String, val required: Boolean)
