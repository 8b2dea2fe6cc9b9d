/*
 * Looks up short interface texts by key, such as data status labels, workout feedback scales, plan
 * prompts and food filter options. Each call reads the current language code from AppLanguage and
 * asks ProgressTranslations first. Only when that returns null does it fall back to the built-in
 * table of Russian and English pairs. Any language other than "ru" gets the English half. No state
 * is cached between calls.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context

/**
 * The map is fixed at object initialization, so adding a text means adding a row here, with
 * exactly one '|' in the value.
 */
object ProgressStrings {
    // Each value holds the Russian and the English text separated by '|'.
    private val rows = mapOf(
        "sync" to "Состояние данных|Data status", "steps" to "Шаги|Steps", "distance" to "Дистанция|Distance", "sleep" to "Сон|Sleep", "pulse" to "Пульс|Heart rate", "workouts" to "Тренировки|Workouts", "empty" to "Нет данных|No data", "ready" to "Данные получены|Data received", "stale" to "Требуется обновление|Update needed",
        "error" to "Ошибка обновления|Update failed", "loading" to "Обновление…|Updating…", "checked" to "Проверено|Checked", "feedback" to "Как прошла тренировка?|How was your workout?", "effort" to "Сложность: 0 — совсем легко, 10 — предельно тяжело|Effort: 0 — very easy, 10 — maximal",
        "discomfort" to "Дискомфорт: 0 — нет, 10 — сильный|Discomfort: 0 — none, 10 — severe", "fatigue" to "Усталость: 0 — нет, 10 — сильная|Fatigue: 0 — none, 10 — severe", "execution" to "Выполнение задания, ваша оценка: 0 — не удалось, 10 — полностью|Task completion, your rating: 0 — not achieved, 10 — fully achieved",
        "choose" to "Проведите пальцем по ячейкам каждой шкалы. Зелёный — благоприятная оценка.|Slide across each row. Green means a favourable rating.", "save" to "Сохранить|Save", "saved" to "Оценка сохранена|Feedback saved",
        "edit" to "Изменить оценку|Edit feedback", "cancel" to "Отмена|Cancel",
        "adapt" to "Скорректировать план?|Adjust the plan?", "adaptInfo" to "Пересчитать ближайшие дни с учётом пропусков, состояния и ваших оценок? Текущий план будет изменён только после подтверждения.|Recalculate the upcoming days using missed sessions, recovery and your feedback? Your current plan changes only after confirmation.",
        "confirm" to "Подтвердить пересчёт|Confirm recalculation", "later" to "Позже|Later",
        "addFood" to "Добавить еду|Add food", "plan" to "Выполнение плана|Plan completion",
        "noPlan" to "На эту неделю нет плана|No plan for this week",
        "unmatched" to "Нет данных о соответствии тренировок плану|Plan matching data unavailable",
        "weeklyNote" to "Обзор собран из синхронизированных данных и ваших оценок.|Built from your synced data and your feedback.",
        "rated" to "Тренировок с вашей оценкой|Workouts with your feedback",
        "average" to "Среднее|Average",
        "days" to "дней с данными|days with data",
        "recovery" to "Восстановление|Recovery", "load" to "Нагрузка|Load",
        "retry" to "Не удалось обновить. Нажмите, чтобы повторить.|Unable to update. Tap to retry.",
        "filters" to "Простота и ограничения|Convenience and restrictions",
        "quick" to "До 15 минут|Up to 15 minutes",
        "budget" to "Простые доступные продукты|Simple everyday ingredients",
        "few" to "Не более 5 ингредиентов|Up to 5 ingredients",
        "noOven" to "Без духовки|No oven",
        "avoid" to "Аллергии и непереносимости|Allergies and intolerances", "milk" to "Молоко|Milk", "egg" to "Яйца|Eggs", "gluten" to "Глютен|Gluten", "nuts" to "Орехи и арахис|Tree nuts and peanuts", "soy" to "Соя|Soy", "fish" to "Рыба и морепродукты|Fish and seafood", "sesame" to "Кунжут|Sesame",
        "allergyNote" to "Фильтр не гарантирует отсутствие следов аллергенов. Проверяйте состав и упаковку каждого продукта. Блюда с непроверенным составом исключаются.|Filters cannot guarantee absence of allergen traces. Check every ingredient and label. Recipes with unverified ingredients are excluded.", "unknownQuality" to "Качество выполнения не оценено: нет сопоставления целевых и фактических показателей.|Execution quality is not rated: target and actual metrics have not been compared."
    )
    /**
     * Throws NoSuchElementException through getValue for a key that is missing from the table,
     * unless ProgressTranslations already returned a non-null text for it.
     */
    fun text(context: Context, key: String): String {
        // The language is read again on every call, so a language change shows up in the next
        // lookup without any reset.
        val language = AppLanguage.currentCode(context)
        // A non-null translation always takes priority over the table. Otherwise the pair is split
        // on '|' and index 0 or 1 is taken. For example, "save" with language "ru" gives
        // "Сохранить", and with "en" or "de" gives "Save". A '|' inside either half would shift
        // the split and return the wrong fragment.
        return ProgressTranslations.text(key, language) ?: rows.getValue(key).split('|').let { if (language == "ru") it[0] else it[1] }
    }
    /**
     * Lists only the built-in table's keys; keys that only ProgressTranslations can resolve are
     * not included.
     */
    fun keys(): Set<String> = rows.keys
}
