/*
 * Supplies Health Connect user-facing text in several languages. `setup` holds its own
 * per-language table for the setup label and falls back to English for any unmatched code.
 * `message` first resolves the English text for a key, then the Russian text for the same key. It
 * then passes both to UiLocalizer.choose, so message text only ever comes out in Russian or
 * English. An unknown key is rejected before any language choice is made.
 */
package ru.selmevo.healthconnectinspector

object HealthConnectStrings {
    /**
     * Codes are compared as exact strings, so a region-tagged value such as "pt-BR" or an
     * upper-case "RU" matches no branch and gets the English label.
     */
    fun setup(language: String): String = when (language) {
        "ru" -> "Настроить Google «Здоровье и спорт»"
        "de" -> "Google Health Connect einrichten"
        "fr" -> "Configurer Google Health Connect"
        "es" -> "Configurar Google Health Connect"
        "pt" -> "Configurar Google Health Connect"
        "id" -> "Siapkan Google Health Connect"
        "ar" -> "إعداد Google Health Connect"
        "zh" -> "设置 Google Health Connect"
        "ja" -> "Google ヘルスコネクトを設定"
        else -> "Set up Google Health Connect"
    }

    fun message(language: String, key: String): String {
        // The English table is the authority on which keys exist. Any other key throws an
        // IllegalStateException through error(), so a new message must be added here or every
        // caller using it fails.
        val en = when (key) {
            "unavailable_short" -> "Unavailable on this device"
            "partial" -> "Granted categories available"
            "busy" -> "Synchronization is already running"
            "unavailable" -> "Health Connect is unavailable on this device, so health synchronization cannot run. You can add data manually or import a Strava archive."
            "install_required" -> "Install or update Health Connect on a compatible device, then return to SelfTrainee to synchronize."
            "history_note" -> "The period depends on available history and granted permissions."
            "permission_prompt" -> "Allow the categories you want to read in Health Connect. Background access and extended history are optional."
            "permission_denied" -> "No data read access was granted. Open Permissions and enable at least one data category."
            "launch_failed" -> "Could not open Health Connect or its installation page. Check whether your device supports Health Connect."
            "sync" -> "Synchronize"
            "year" -> "Synchronize a year"
            "why" -> "Why Health Connect is unavailable"
            "empty" -> "Health Connect returned no records for the granted categories. Check that your source app writes data to Health Connect."
            "available_period" -> "Data loaded for the available period. Without extended history permission, reading is limited to the last 30 days."
            "access_granted" -> "Access granted"
            "denied_short" -> "Access not granted"
            "check_failed" -> "Could not check access"
            "failed" -> "Synchronization did not complete. Try again and check permissions if needed."
            "install_short" -> "Install or update required"
            else -> error("Unknown Health Connect message: $key")
        }
        // This table has the same keys as the English one. The early `return en` is only reached
        // when a key is added to the English table but not here, and then the English text is
        // returned without consulting UiLocalizer.
        val ru = when (key) {
            "unavailable_short" -> "Недоступен на устройстве"
            "partial" -> "Доступны разрешённые категории"
            "busy" -> "Синхронизация уже выполняется"
            "unavailable" -> "Health Connect недоступен на этом устройстве. Синхронизация через него невозможна. Доступны ручное добавление данных и импорт архива Strava."
            "install_required" -> "Для синхронизации установите или обновите Health Connect на совместимом устройстве, затем вернитесь в SelfTrainee."
            "history_note" -> "Период зависит от доступной истории и выданных разрешений."
            "permission_prompt" -> "Разрешите чтение нужных категорий в Health Connect. Фоновый доступ и расширенная история необязательны."
            "permission_denied" -> "Чтение данных не разрешено. Откройте «Разрешения» и включите хотя бы одну категорию данных."
            "launch_failed" -> "Не удалось открыть Health Connect или страницу установки. Проверьте, поддерживается ли Health Connect на вашем устройстве."
            "sync" -> "Синхронизировать"
            "year" -> "Синхронизировать за год"
            "why" -> "Почему Health Connect недоступен"
            "empty" -> "Health Connect не вернул записей для разрешённых категорий. Проверьте, что приложение-источник записывает в него данные."
            "available_period" -> "Загружены данные за доступный период. Без разрешения расширенной истории чтение ограничено последними 30 днями."
            "access_granted" -> "Доступ разрешён"
            "denied_short" -> "Доступ не предоставлен"
            "check_failed" -> "Не удалось проверить доступ"
            "failed" -> "Синхронизация не завершена. Повторите попытку; при необходимости проверьте разрешения."
            "install_short" -> "Требуется установка или обновление"
            else -> return en
        }
        // Both translations are always built before the choice is made, so the Russian lookup runs
        // even when English will be shown.
        return UiLocalizer.choose(language, ru, en)
    }
}
