/*
 * Saves and reads the user's analysis tone in private shared preferences, and maps each tone to a
 * short label in several languages. Only each tone's apiValue is stored, so renaming a constant
 * keeps saved data working. Changing an apiValue string would make older saved values resolve to
 * OPTIMISTIC. Labels come from a table keyed first by language code and then by tone, with English
 * as the fallback.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context

/**
 * apiValue is the string that save writes and current matches, so each one must be unique because
 * current takes the first match.
 */
enum class AnalysisTone(val apiValue: String) {
    OPTIMISTIC("optimistic"),
    NEUTRAL("neutral"),
    CRITICAL("critical");

    /**
     * An unknown code such as "it" gives null here and falls through to the English table.
     * getValue throws if a tone has no "en" entry, so every constant needs an English label.
     */
    fun localizedName(language: String): String =
        names[language]?.get(this) ?: names.getValue("en").getValue(this)

    companion object {
        private const val PREFS = "fitme360_analysis_preferences"
        private const val KEY = "analysis_tone"

        // Lists the three tones in a fixed order; a new constant does not appear here unless it is
        // added by hand.
        val choices = listOf(OPTIMISTIC, NEUTRAL, CRITICAL)

        // A missing key defaults to OPTIMISTIC's apiValue. A stored string that matches no
        // apiValue, such as "harsh", also resolves to OPTIMISTIC.
        fun current(context: Context): AnalysisTone {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val saved = prefs.getString(KEY, OPTIMISTIC.apiValue)
            return entries.firstOrNull { it.apiValue == saved } ?: OPTIMISTIC
        }

        fun save(context: Context, tone: AnalysisTone) {
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // current call made right after this already sees the new tone.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, tone.apiValue)
                .apply()
        }

        // Keys must match the language argument exactly, so a code such as "pt-BR" or "EN" gets
        // the English labels.
        private val names = mapOf(
            "ru" to mapOf(
                OPTIMISTIC to "Оптимистичный — поддерживает и мотивирует",
                NEUTRAL to "Нейтральный — объективный анализ",
                CRITICAL to "Критичный — акцент на ошибках"
            ),
            "en" to mapOf(
                OPTIMISTIC to "Optimistic — supportive and motivating",
                NEUTRAL to "Neutral — balanced analysis",
                CRITICAL to "Critical — focuses on mistakes"
            ),
            "de" to mapOf(
                OPTIMISTIC to "Optimistisch — unterstützend und motivierend",
                NEUTRAL to "Neutral — ausgewogene Analyse",
                CRITICAL to "Kritisch — Fokus auf Fehler"
            ),
            "fr" to mapOf(
                OPTIMISTIC to "Optimiste — encourageant et motivant",
                NEUTRAL to "Neutre — analyse équilibrée",
                CRITICAL to "Critique — axé sur les erreurs"
            ),
            "es" to mapOf(
                OPTIMISTIC to "Optimista — motivador y alentador",
                NEUTRAL to "Neutral — análisis equilibrado",
                CRITICAL to "Crítico — destaca los errores"
            ),
            "pt" to mapOf(
                OPTIMISTIC to "Otimista — encorajador e motivador",
                NEUTRAL to "Neutro — análise equilibrada",
                CRITICAL to "Crítico — destaca os erros"
            ),
            "id" to mapOf(
                OPTIMISTIC to "Optimistis — mendukung dan memotivasi",
                NEUTRAL to "Netral — analisis seimbang",
                CRITICAL to "Kritis — fokus pada kesalahan"
            ),
            "ja" to mapOf(
                OPTIMISTIC to "前向き — 励ましと意欲を重視",
                NEUTRAL to "中立 — バランスの取れた分析",
                CRITICAL to "厳格 — ミスを重点的に指摘"
            ),
            "zh" to mapOf(
                OPTIMISTIC to "乐观 — 鼓励并激励",
                NEUTRAL to "中立 — 均衡分析",
                CRITICAL to "严格 — 着重指出问题"
            ),
            "ar" to mapOf(
                OPTIMISTIC to "متفائل — داعم ومحفّز",
                NEUTRAL to "محايد — تحليل متوازن",
                CRITICAL to "ناقد — يركّز على الأخطاء"
            )
        )
    }
}
