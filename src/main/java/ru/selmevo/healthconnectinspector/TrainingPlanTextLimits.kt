/*
 * Holds the character limits for training-plan text fields and builds the localized over-limit
 * message, which is returned as null while the text fits.
 */
package ru.selmevo.healthconnectinspector

object TrainingPlanTextLimits {
    const val GOAL = 20_000
    const val BASELINE = 10_000
    const val ADJUSTMENT = 10_000

    /**
     * Counts code points, not UTF-16 units, so a character stored as a surrogate pair counts once.
     */
    fun count(text: String) = text.codePointCount(0, text.length)

    fun error(text: String, limit: Int, russian: Boolean): String? {
        // Leading and trailing whitespace is not counted. For example, 10,001 characters against
        // the 10,000 limit yields the message.
        val actual = count(text.trim())
        if (actual <= limit) return null
        val ruText =
            "Слишком длинный текст: $actual символов. Максимум — $limit. Текст не обрезан."
        val enText =
            "Text is too long: $actual characters. Maximum: $limit. Text has not been truncated."
        return UiLocalizer.ui(ruText, enText, russian)
    }
}
