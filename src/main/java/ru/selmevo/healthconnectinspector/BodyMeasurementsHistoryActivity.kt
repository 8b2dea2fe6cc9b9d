/*
 * Defines the eight circumference series, each with a key, a Russian label and a chart colour,
 * plus a one-decimal centimetre formatter.
 */
package ru.selmevo.healthconnectinspector

import android.graphics.Color

internal val circumferenceSeries: List<CircumferenceSeries> = listOf(
    CircumferenceSeries("neck", "Шея", Color.parseColor("#0075FF")),
    CircumferenceSeries("chest", "Грудь", Color.parseColor("#CB4C19")),
    CircumferenceSeries("underChest", "Под грудью", Color.parseColor("#794BC4")),
    CircumferenceSeries("arm", "Плечо / бицепс", Color.parseColor("#007F82")),
    CircumferenceSeries("waist", "Талия", Color.parseColor("#B22467")),
    CircumferenceSeries("hips", "Бёдра / таз", Color.parseColor("#42751F")),
    CircumferenceSeries("thigh", "Бедро / нога", Color.parseColor("#996000")),
    CircumferenceSeries("calf", "Голень", Color.parseColor("#4256A0"))
)

/**
 * Uses the locale of the current app language, so 38.04 gives "38.0" or "38,0" depending on that
 * locale's decimal separator.
 */
internal fun formatCm(value: Double): String =
    String.format(AppLanguage.locale(AppLanguage.requestCode()), "%.1f", value)
