// Stand-in for the app's backend, which can't be had: one small HTTP server on 127.0.0.1 that
// serves the endpoints the app calls, keeps what it is sent in memory and answers from it.
// This file: start/stop, routing, request and reply helpers, main.
package ru.selmevo.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** An error answer: the app reads `error` (and `reason` for plan requests) from the JSON body. */
class HttpError(val status: Int, message: String, val extra: JSONObject? = null) : Exception(message)

/** A raw answer (HTML page, FIT bytes); JSON answers are returned as JSONObject/JSONArray. */
class Reply(val status: Int, val bytes: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

class Call(val exchange: HttpExchange, val backend: StandInBackend, val params: List<String>) {
    val store get() = backend.store
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { part -> part.substringBefore('=').decoded() to part.substringAfter('=', "").decoded() }
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val text: String get() = String(bytes, Charsets.UTF_8)

    fun json(): JSONObject = text.trim().let {
        if (it.isEmpty()) JSONObject() else runCatching { JSONObject(it) }.getOrElse { throw HttpError(400, "Некорректный JSON") }
    }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() && it != "null" }
    fun id(index: Int = 0): Long = params[index].toLongOrNull() ?: throw HttpError(404, "Не найдено")

    /** The signed-in user; its zone follows the app's X-SelfTrainee-Timezone header. */
    val user: User by lazy {
        val token = header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val user = store.tokens[token]?.let { store.users[it] } ?: throw HttpError(401, "Требуется вход")
        header("X-SelfTrainee-Timezone")?.let { zone -> runCatching { user.zone = ZoneId.of(zone) } }
        user
    }
    val data: UserData get() = store.data(user.id)

    fun admin(): User = user.also { if (it.role != "admin") throw HttpError(403, "Доступ только для администратора") }

    /** Russian unless the app asks for another language. */
    val russian: Boolean get() = (header("X-FitMe-Response-Language") ?: header("Accept-Language") ?: "ru").startsWith("ru")
    fun tr(ru: String, en: String) = if (russian) ru else en

    private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)
}

class Route(val method: String, val pattern: Regex, val handler: (Call) -> Any)

/** Collects routes; `{x}` in a path matches one path segment and is passed in Call.params. */
class Routes {
    val list = mutableListOf<Route>()
    private fun add(method: String, path: String, handler: (Call) -> Any) {
        list += Route(method, Regex(path.replace(Regex("\\{[a-z]+}"), "([^/]+)")), handler)
    }
    fun get(path: String, handler: (Call) -> Any) = add("GET", path, handler)
    fun post(path: String, handler: (Call) -> Any) = add("POST", path, handler)
    fun put(path: String, handler: (Call) -> Any) = add("PUT", path, handler)
    fun delete(path: String, handler: (Call) -> Any) = add("DELETE", path, handler)
}

class StandInBackend(
    val store: Store = Store(),
    val config: Config = Config(),
) {
    /** Demo (review) account and admin list; defaults come from system properties. */
    data class Config(
        val reviewUsername: String = System.getProperty("standin.review.username", "review@selftrainee.app"),
        val reviewPassword: String = System.getProperty("standin.review.password", "review-2025"),
        val adminEmails: Set<String> = System.getProperty("standin.admin.emails", "admin@selftrainee.app")
            .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet(),
        /** The app version that downloads/version.json announces. */
        val latestVersionCode: Int = Integer.getInteger("standin.app.version.code", 107),
        val latestVersionName: String = System.getProperty("standin.app.version.name", "1.0.107"),
        val latestVersionRequired: Boolean = System.getProperty("standin.app.version.required", "false").toBoolean(),
    )

    private var server: HttpServer? = null
    lateinit var baseUrl: String
        private set

    private val routes: List<Route> = Routes().apply {
        authRoutes(); healthRoutes(); coachRoutes(); trainingRoutes(); workoutRoutes(); statisticsRoutes(); adminRoutes()
    }.list

    /** Starts on 127.0.0.1 (port 0 = a free port) and returns the base URL, e.g. http://127.0.0.1:41234. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        // One thread: handlers never block, and the store needs no locking.
        http.executor = Executors.newSingleThreadExecutor { Thread(it, "stand-in-backend").apply { isDaemon = true } }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Completes a pending Google browser sign-in as if the user chose [email] on the sign-in page. */
    fun signInInBrowser(state: String, email: String, name: String = "") = store.completeBrowserState(state, email, name, config)

    private fun handle(exchange: HttpExchange) {
        val requestId = UUID.randomUUID().toString().replace("-", "")
        exchange.responseHeaders.add("X-Request-ID", requestId)
        val path = exchange.requestURI.rawPath
        var call: Call? = null
        val reply: Reply = try {
            val matches = routes.mapNotNull { route -> route.pattern.matchEntire(path)?.let { route to it } }
            if (matches.isEmpty()) throw HttpError(404, "Не найдено")
            val (route, match) = matches.firstOrNull { it.first.method == exchange.requestMethod }
                ?: throw HttpError(405, "Метод не поддерживается")
            call = Call(exchange, this, match.groupValues.drop(1))
            when (val result = route.handler(call)) {
                is Reply -> result
                is JSONArray -> jsonReply(200, result.toString())
                is JSONObject -> jsonReply(200, result.toString())
                else -> jsonReply(200, JSONObject().put("ok", true).toString())
            }
        } catch (error: HttpError) {
            val body = (error.extra ?: JSONObject()).put("error", error.message)
            // Refused requests go to the admin technical log, as the real backend's would.
            store.serverEvent(call, path, error.status, requestId, error.message ?: "", null)
            jsonReply(error.status, body.toString())
        } catch (error: Exception) {
            store.serverEvent(call, path, 500, requestId, error.javaClass.simpleName, error)
            jsonReply(500, JSONObject().put("error", "Внутренняя ошибка сервера").toString())
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun jsonReply(status: Int, text: String) = Reply(status, text.toByteArray(), "application/json; charset=utf-8")

    companion object {
        /** Starts a stand-in backend; tests set System.setProperty("fitme.api.base.url", backend.baseUrl). */
        fun start(port: Int = 0, config: Config = Config()): StandInBackend = StandInBackend(config = config).also { it.start(port) }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println(backend.baseUrl)
            println("review account: ${backend.config.reviewUsername} / ${backend.config.reviewPassword}")
            Thread.currentThread().join()
        }
    }
}
