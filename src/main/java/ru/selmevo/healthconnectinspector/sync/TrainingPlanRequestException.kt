/*
 * Reports a rejected plan-generation HTTP request and turns its status, reason and adjustment flag
 * into a short localized message for the user. userMessage chooses the text by status. It reads
 * reason only for 429 and adjustment only for 413 and 429, and builds the multi-part messages
 * through combine. The constructor's exception message is a separate fixed English string.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.IOException

import ru.selmevo.healthconnectinspector.UiLocalizer

/**
 * Backend rejection for plan-generation requests.
 *
 * [reason] selects the user-facing guidance for rate-limit responses.
 * [adjustment] distinguishes between the initial creation flow and an
 * adjustment of an existing plan.
 */
class TrainingPlanRequestException(
    val status: Int,
    val reason: String,
    val adjustment: Boolean = false,
) : IOException("Training plan request failed: HTTP $status ($reason)") {

    /**
     * Any status other than 401, 403, 413, 426 or 429 gets the generic retry text.
     */
    fun userMessage(language: String): String {
        // Each phrase is written as a Russian and English pair, and UiLocalizer.choose resolves
        // the pair against language.
        fun t(ru: String, en: String): String =
            UiLocalizer.choose(language, ru, en)

        // This outcome sentence appears only in the 413 and 429 messages, so adjustment has no
        // effect on the other statuses.
        val preserved = if (adjustment) {
            t("Изменения не применены.", "Changes were not applied.")
        } else {
            t("План не создан.", "No plan was created.")
        }

        return when (status) {
            401 -> t(
                "Сессия истекла. Войдите снова, чтобы создать план.",
                "Your session expired. Sign in again to create a plan.",
            )
            403, 426 -> t(
                "Создание плана недоступно. Проверьте вход в аккаунт и обновление приложения.",
                "Plan creation is unavailable. Check your account and app updates.",
            )
            413 -> combine(
                preserved,
                t(
                    "Данные для плана превышают допустимый объём.",
                    "Planning data exceeds the allowed size.",
                ),
                t("Введённые данные сохранены.", "Your inputs are retained."),
            )
            429 -> {
                val resetHint = t("Повторите после обновления лимита.", "Try again after the limit resets.")
                // reason is matched exactly, and an unknown or empty reason falls to the generic
                // limit text. For example, 429 with "purpose_limit", adjustment false and English
                // gives "Daily AI plan request limit (5) reached. No plan was created. Try again
                // after the limit resets."
                when (reason) {
                    "user_budget_limit" -> combine(
                        preserved,
                        t(
                            "Достигнут лимит расходов на AI.",
                            "AI spending limit reached.",
                        ),
                        resetHint,
                    )
                    "purpose_limit" -> combine(
                        preserved,
                        t(
                            "Достигнут дневной лимит AI-запросов по планам (5).",
                            "Daily AI plan request limit (5) reached.",
                        ),
                        resetHint,
                    )
                    "plan_month_limit" -> combine(
                        preserved,
                        t(
                            "Достигнут месячный лимит AI-запросов по планам (10).",
                            "Monthly AI plan request limit (10) reached.",
                        ),
                        t("Повторите в следующем месяце.", "Try again next month."),
                    )
                    else -> combine(
                        preserved,
                        t(
                            "AI-запрос временно ограничен.",
                            "AI requests are temporarily limited.",
                        ),
                        t("Повторите позже.", "Try again later."),
                    )
                }
            }
            else -> t(
                "Не удалось создать план. Введённые данные сохранены; повторите позже.",
                "Could not create a plan. Your inputs are retained; try again later.",
            )
        }
    }

    // The cause comes first, then the outcome, then the hint.
    private fun combine(first: String, second: String, third: String): String {
        // combine(a, b, c) yields "b a c" joined by single spaces, with no punctuation added.
        return listOf(second, first, third).joinToString(" ")
    }
}
