package ru.selmevo.healthconnectinspector

import ru.selmevo.healthconnectinspector.sync.ApiHttpException
import ru.selmevo.healthconnectinspector.sync.SyncHttpException
import java.io.IOException

/** Turns a failure into a short text for the user; the key names the operation for diagnostics. */
object UserErrors {
    fun message(error: Throwable, key: String? = null): String {
        if (key != null) RemoteDiagnostics.record(key, error)
        val status = when (error) {
            is ApiFailure -> error.status
            is ApiHttpException -> error.statusCode
            is SyncHttpException -> error.statusCode
            is FoodApiException -> error.code
            else -> null
        }
        return UiLocalizer.ui(
            when {
                status == 401 || status == 403 -> "Сессия истекла. Войдите снова"
                status == 429 -> "Слишком много запросов. Попробуйте позже"
                status != null && status >= 500 -> "Сервер временно недоступен. Попробуйте позже"
                status != null && status > 0 -> "Запрос не выполнен"
                error is IOException -> "Нет соединения с сервером. Проверьте интернет"
                // The text a client carries with error(), such as the server's own "error" field.
                error is IllegalStateException && !error.message.isNullOrBlank() -> error.message!!
                else -> "Что-то пошло не так. Попробуйте ещё раз"
            }
        )
    }

    /** A message saved earlier (for example with a food draft), shown in the current language. */
    fun storedMessage(message: String): String = if (message.isBlank()) "" else UiLocalizer.ui(message)
}
