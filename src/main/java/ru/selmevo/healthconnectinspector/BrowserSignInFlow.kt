/*
 * Holds a two-step sign-in over injected storage, clock, network and launcher. start saves the
 * session before launching and clears it if the launch throws; resume loads the session and polls
 * it.
 */
package ru.selmevo.healthconnectinspector

class BrowserSignInFlow<T>(
    private val load: () -> Session?,
    private val save: (Session?) -> Unit,
    private val now: () -> Long,
    private val begin: suspend () -> Pair<Session, String>,
    private val launch: (String) -> Unit,
    private val poll: suspend (Session) -> T?,
) {
    suspend fun start() {
        val (session, url) = begin()
        save(session)
        try {
            launch(url)
        } catch (e: Exception) {
            save(null)
            throw e
        }
    }

    suspend fun resume(): T? {
        val session = load() ?: return null
        // An expiry equal to now() already counts as expired, and the session is cleared before
        // the throw.
        if (session.expires <= now()) throw IllegalStateException(
            "Время входа истекло. Нажмите «Продолжить с Google» ещё раз.",
        ).also { save(null) }
        // A null poll keeps the session for another resume; only a result clears it.
        val result = poll(session) ?: return null
        save(null)
        return result
    }

    data class Session(val state: String, val proof: String, val expires: Long)
}
