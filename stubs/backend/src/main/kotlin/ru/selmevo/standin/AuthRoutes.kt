// Stand-in for the app's backend: sign-in (Google browser flow, Google ID token, review account),
// profile, logout, account deletion and the app-open report. The browser-start page plays
// Google's sign-in page: choosing an e-mail there completes the waiting sign-in.
package ru.selmevo.standin

import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import org.json.JSONObject

private val PROFILE_KEYS = listOf(
    "birthDate", "sex", "weightKg", "heightCm", "healthNotes", "preferredLanguage", "weatherMode", "weatherCity",
    "nutritionGoal", "dietType", "weatherLatitude", "weatherLongitude",
)

fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private fun signedIn(call: Call, user: User) = JSONObject().put("accessToken", call.store.issueToken(user)).put("user", user.json())

internal fun Routes.authRoutes() {
    post("/api/v1/auth/browser/begin") { call ->
        val body = call.json()
        val state = call.store.randomToken()
        call.store.browserStates[state] = BrowserState(body.optString("challenge"), body.optString("language", "ru"), Instant.now())
        // BrowserSignIn accepts only an https URL on the API host with this path.
        val url = call.backend.baseUrl.replaceFirst("http://", "https://") + "/auth/google/browser-start?state=$state"
        JSONObject().put("url", url).put("state", state)
    }

    get("/auth/google/browser-start") { call -> browserPage(call, call.query) }
    post("/auth/google/browser-start") { call ->
        browserPage(call, call.text.split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        })
    }

    post("/api/v1/auth/browser/poll") { call ->
        val body = call.json()
        val stateKey = body.optString("state")
        val state = call.store.browserStates[stateKey] ?: throw HttpError(400, "Сеанс входа не найден")
        val proof = body.optString("proof")
        // The app keeps a random 64-hex proof and sends only its SHA-256 fingerprint at begin;
        // the poll must present the proof itself. (The app renders the fingerprint bytes with its
        // own format; an empty rendering carries no digest to compare.)
        if (!proof.matches(Regex("[0-9a-f]{64}")) || (state.challenge.isNotEmpty() && sha256Hex(proof) != state.challenge)) {
            throw HttpError(403, "Подтверждение входа не совпадает")
        }
        if (Duration.between(state.created, Instant.now()) > Duration.ofMinutes(10)) {
            call.store.browserStates.remove(stateKey)
            throw HttpError(410, "Время входа истекло")
        }
        val user = state.userId?.let { call.store.users[it] } ?: return@post JSONObject().put("pending", true)
        call.store.browserStates.remove(stateKey)
        if (user.profile.str("preferredLanguage") == null) user.profile.put("preferredLanguage", state.language)
        signedIn(call, user)
    }

    post("/api/v1/auth/google") { call ->
        val body = call.json()
        // No Google here to check the signature: the stand-in reads the token's claims only.
        val claims = runCatching {
            // Only the payload segment is decoded, so the expiry, audience and issuer claims are
            // never checked either, whereas Google's documented ID-token validation rejects a
            // token that fails any of them.
            JSONObject(String(Base64.getUrlDecoder().decode(body.optString("idToken").split('.')[1].trimEnd('='))))
        }.getOrNull() ?: throw HttpError(401, "Недействительный токен Google")
        val email = claims.str("email") ?: throw HttpError(401, "В токене Google нет адреса")
        if (claims.str("nonce") != null && claims.str("nonce") != body.str("nonce")) throw HttpError(401, "Недействительный токен Google")
        val user = call.store.googleUser(email, claims.optString("name"), call.backend.config)
        body.str("preferredLanguage")?.let { if (user.profile.str("preferredLanguage") == null) user.profile.put("preferredLanguage", it) }
        signedIn(call, user)
    }

    post("/api/v1/auth/review") { call ->
        val body = call.json()
        val config = call.backend.config
        if (!body.optString("username").trim().equals(config.reviewUsername, ignoreCase = true) ||
            body.optString("password") != config.reviewPassword
        ) throw HttpError(401, "Неверный логин или пароль")
        val email = if ('@' in config.reviewUsername) config.reviewUsername else "${config.reviewUsername}@review.local"
        val user = call.store.userByEmail(email)
            ?: User(call.store.nextId(), email, "Demo", "user", reviewAccount = true).also { call.store.users[it.id] = it }
        signedIn(call, user)
    }

    put("/api/v1/auth/profile") { call ->
        val user = call.user
        val body = call.json()
        val birth = parseDate(body.str("birthDate"))
        val weight = body.num("weightKg")
        val height = body.num("heightCm")
        when {
            birth == null || birth.isAfter(LocalDate.now().minusYears(10)) -> throw HttpError(400, "Укажите дату рождения")
            body.str("sex") !in setOf("male", "female") -> throw HttpError(400, "Укажите пол")
            weight == null || weight !in 20.0..400.0 -> throw HttpError(400, "Укажите вес от 20 до 400 кг")
            height == null || height !in 80.0..260.0 -> throw HttpError(400, "Укажите рост от 80 до 260 см")
        }
        val profile = JSONObject()
        PROFILE_KEYS.forEach { key -> if (body.has(key) && !body.isNull(key)) profile.put(key, body.get(key)) }
        user.profile = profile
        JSONObject().put("profile", user.profileJson())
    }

    post("/api/v1/auth/logout") { call ->
        call.user
        call.store.tokens.remove(call.header("Authorization")?.removePrefix("Bearer ")?.trim())
        JSONObject().put("ok", true)
    }

    delete("/api/v1/auth/account") { call ->
        if (call.json().optString("confirmation") != "DELETE_ACCOUNT") throw HttpError(400, "Нужно подтверждение удаления")
        call.store.deleteAccount(call.user)
        JSONObject().put("ok", true).put("deleted", true)
    }

    post("/api/v1/app/open") { call ->
        call.user.lastAppOpenAt = Instant.now()
        JSONObject().put("ok", true)
    }
}

/** The page Google would show; an e-mail (query or form) completes the waiting sign-in. */
private fun browserPage(call: Call, fields: Map<String, String>): Reply {
    val state = fields["state"].orEmpty()
    val email = fields["email"]?.trim().orEmpty()
    val html = when {
        call.store.browserStates[state] == null -> "<h1>Сеанс входа не найден</h1>"
        // Any address of the form text@text completes the sign-in, with no password or account
        // check, while Google's real sign-in page authenticates the account before returning.
        email.matches(Regex("[^@\\s]+@[^@\\s]+")) -> {
            call.backend.signInInBrowser(state, email, fields["name"].orEmpty())
            "<h1>Вход выполнен</h1><p>${escape(email)}. Вернитесь в приложение.</p>"
        }
        else -> """<h1>Вход с Google</h1>
            <form method="post" action="/auth/google/browser-start">
            <input type="hidden" name="state" value="${escape(state)}">
            <p><input name="email" type="email" placeholder="E-mail" required></p>
            <p><input name="name" placeholder="Имя"></p>
            <p><button type="submit">Продолжить</button></p></form>"""
    }
    val page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Google</title></head><body>$html</body></html>"
    return Reply(200, page.toByteArray(), "text/html; charset=utf-8")
}

private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
