/*
 * Talks to the app's auth backend over HTTP with JSON bodies. It covers browser sign-in (started
 * by beginBrowser, then polled by pollBrowser), review sign-in with a username and password,
 * Google ID-token sign-in, profile updates, logout and account deletion. Most calls go through the
 * private request helper, which sets timeouts and JSON headers and adds a bearer header only when
 * authenticated. It reads the success or error stream and throws on any non-2xx status. signIn
 * repeats that flow inline. parseUser turns user JSON into SignedInUser, while updateProfile
 * merges the returned profile into AuthSession.user, which must already be set.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import ru.selmevo.healthconnectinspector.AppConfig
import ru.selmevo.healthconnectinspector.AppLanguage
import ru.selmevo.healthconnectinspector.AuthSession
import ru.selmevo.healthconnectinspector.SignedInUser

class GoogleAuthApiClient {
    /**
     * Returns the raw response JSON unchanged and sends no Authorization header, as pollBrowser
     * and signInForReview also do.
     */
    fun beginBrowser(challenge: String, language: String): JSONObject = request(
        path = "/api/v1/auth/browser/begin",
        method = "POST",
        authenticated = false,
        body = JSONObject()
            .put("challenge", challenge)
            .put("language", language)
    )

    /**
     * Returns null while the server answers with "pending": true, so callers can poll again with
     * the same state and proof. Otherwise the response must hold accessToken and a user object, or
     * JSONObject throws.
     */
    fun pollBrowser(state: String, proof: String): GoogleAuthResult? {
        val body = JSONObject().put("state", state).put("proof", proof)
        val response = request("/api/v1/auth/browser/poll", "POST", body, authenticated = false)
        if (response.optBoolean("pending")) {
            return null
        }
        return GoogleAuthResult(
            accessToken = response.getString("accessToken"),
            user = parseUser(response.getJSONObject("user")),
        )
    }

    /**
     * The username is trimmed but the password is sent exactly as given. On failure, request
     * throws ApiHttpException for this path instead of a plain error.
     */
    fun signInForReview(username: String, password: String): GoogleAuthResult {
        val response = request(
            path = "/api/v1/auth/review",
            method = "POST",
            authenticated = false,
            body = JSONObject()
                .put("username", username.trim())
                .put("password", password)
        )
        return GoogleAuthResult(
            accessToken = response.getString("accessToken"),
            user = parseUser(response.getJSONObject("user")),
        )
    }

    /**
     * Builds its connection inline rather than through request, never sends an Authorization
     * header, and adds the current AppLanguage.requestCode() as preferredLanguage.
     */
    fun signIn(idToken: String, nonce: String): GoogleAuthResult {
        val connection = URL("${AppConfig.API_BASE_URL}/api/v1/auth/google")
            .openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")

            val body = JSONObject()
                .put("idToken", idToken)
                .put("nonce", nonce)
                .put("preferredLanguage", AppLanguage.requestCode())
                .toString()

            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode sends the request. A 2xx status reads the body, while any other
            // status reads errorStream, which may be null.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // A missing stream becomes "{}", so a bodiless error still falls back to the default
            // message below.
            val payload = stream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } } ?: "{}"
            val json = JSONObject(payload)
            if (connection.responseCode !in 200..299) {
                // error() throws IllegalStateException with the server's "error" text. For
                // example, a 401 with {"error":"bad token"} throws "bad token".
                error(json.optString("error", "Google sign-in failed"))
            }

            return GoogleAuthResult(
                accessToken = json.getString("accessToken"),
                user = parseUser(json.getJSONObject("user")),
            )
        } finally {
            connection.disconnect()
        }
    }

    fun updateProfile(
        birthDate: String,
        sex: String,
        weightKg: Double,
        heightCm: Double,
        healthNotes: String,
        preferredLanguage: String,
        weatherMode: String,
        weatherCity: String,
        weatherLatitude: Double?,
        weatherLongitude: Double?,
        nutritionGoal: String,
        dietType: String,
    ): SignedInUser {
        val body = JSONObject()
            .put("birthDate", birthDate)
            .put("sex", sex)
            .put("weightKg", weightKg)
            .put("heightCm", heightCm)
            .put("healthNotes", healthNotes)
            .put("preferredLanguage", preferredLanguage)
            .put("weatherMode", weatherMode)
            .put("weatherCity", weatherCity)
            .put("nutritionGoal", nutritionGoal)
            .put("dietType", dietType)
            .apply {
                // Coordinates are added only when non-null, so a null latitude leaves the key out
                // instead of sending JSON null.
                weatherLatitude?.let { put("weatherLatitude", it) }
                weatherLongitude?.let { put("weatherLongitude", it) }
            }

        val response = request(
            path = "/api/v1/auth/profile",
            method = "PUT",
            body = body
        )
        // Throws IllegalArgumentException when no user is stored, but only after the PUT has
        // already succeeded.
        val current = requireNotNull(AuthSession.user)
        val profile = response.getJSONObject("profile")

        // Identity fields such as id, email, role and reviewAccount stay from the stored user, and
        // only profile fields are replaced, with the same defaults as parseUser. For example, an
        // absent weightKg gives NaN from optDouble, which becomes null.
        return current.copy(
            birthDate = profile.optString("birthDate").takeIf { it.isNotBlank() },
            sex = profile.optString("sex").takeIf { it.isNotBlank() },
            weightKg = profile.optDouble("weightKg").takeIf { !it.isNaN() },
            heightCm = profile.optDouble("heightCm").takeIf { !it.isNaN() },
            healthNotes = profile.optString("healthNotes"),
            preferredLanguage = profile.optString("preferredLanguage").takeIf { it.isNotBlank() },
            weatherMode = profile.optString("weatherMode", "off"),
            weatherCity = profile.optString("weatherCity"),
            weatherConfigured = profile.optBoolean("weatherConfigured", false),
            nutritionGoal = profile.optString("nutritionGoal", "maintain"),
            dietType = profile.optString("dietType", "omnivore"),
        )
    }

    fun logout() {
        // Sends an empty JSON body and discards the response, so only a non-2xx status surfaces,
        // as an exception.
        request("/api/v1/auth/logout", method = "POST", body = JSONObject())
    }

    fun deleteAccount() {
        // Sends a fixed confirmation string with the DELETE. The response is ignored apart from
        // the status check in request.
        request(
            "/api/v1/auth/account",
            method = "DELETE",
            body = JSONObject().put("confirmation", "DELETE_ACCOUNT")
        )
    }

    private fun parseUser(user: JSONObject): SignedInUser {
        // A missing profile object counts as empty, so each profile field falls back to null, an
        // empty string, "off", "maintain", "omnivore" or false.
        val profile = user.optJSONObject("profile") ?: JSONObject()
        return SignedInUser(
            id = user.getLong("id"),
            email = user.optString("email"),
            displayName = user.optString("displayName"),
            role = user.optString("role", "user"),
            birthDate = profile.optString("birthDate").takeIf { it.isNotBlank() },
            sex = profile.optString("sex").takeIf { it.isNotBlank() },
            weightKg = profile.optDouble("weightKg").takeIf { !it.isNaN() },
            heightCm = profile.optDouble("heightCm").takeIf { !it.isNaN() },
            healthNotes = profile.optString("healthNotes"),
            preferredLanguage = profile.optString("preferredLanguage").takeIf { it.isNotBlank() },
            weatherMode = profile.optString("weatherMode", "off"),
            weatherCity = profile.optString("weatherCity"),
            weatherConfigured = profile.optBoolean("weatherConfigured", false),
            nutritionGoal = profile.optString("nutritionGoal", "maintain"),
            dietType = profile.optString("dietType", "omnivore"),
            reviewAccount = user.optBoolean("reviewAccount", false),
        )
    }

    private fun request(
        path: String,
        method: String,
        body: JSONObject,
        authenticated: Boolean = true,
    ): JSONObject {
        val connection = URL("${AppConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (authenticated) {
                // The bearer value is the app-wide AppConfig.API_TOKEN, not the accessToken
                // returned by sign-in.
                connection.setRequestProperty("Authorization", "Bearer ${AppConfig.API_TOKEN}")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val json = JSONObject(stream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } } ?: "{}")
            if (connection.responseCode !in 200..299) {
                // Review sign-in failures carry the status code and a fixed message and ignore the
                // server's text. Other paths throw IllegalStateException with the server's "error"
                // field or a fixed default.
                if (path == "/api/v1/auth/review") {
                    throw ApiHttpException(connection.responseCode, path, "Demo sign-in failed")
                }
                error(json.optString("error", "Ошибка сервера"))
            }
            return json
        } finally {
            // Runs in finally, so the connection is released on success and when an exception is
            // thrown.
            connection.disconnect()
        }
    }
}
