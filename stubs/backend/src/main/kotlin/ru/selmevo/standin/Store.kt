// Stand-in for the app's backend: the in-memory store (users, sessions, everything the app sends)
// and the JSON/time helpers the route files share. Written to work with both org.json and the
// Android copy of org.json that Robolectric tests put on the class path.
package ru.selmevo.standin

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

class User(
    val id: Long,
    var email: String,
    var displayName: String,
    var role: String,
    val reviewAccount: Boolean,
    val registeredAt: Instant = Instant.now(),
) {
    /** Profile fields exactly as the app last sent them (PUT /auth/profile). */
    var profile = JSONObject()
    var zone: ZoneId = ZoneId.systemDefault()
    var lastAppOpenAt: Instant? = null

    fun today(): LocalDate = LocalDate.now(zone)
    fun weightKg(): Double? = profile.num("weightKg")
    fun heightCm(): Double? = profile.num("heightCm")
    fun male(): Boolean = profile.str("sex") == "male"
    fun age(on: LocalDate = today()): Int? =
        profile.str("birthDate")?.let { runCatching { Period.between(LocalDate.parse(it), on).years }.getOrNull() }

    /** Shaped as GoogleAuthApiClient.parseUser reads it: absent profile values are left out, never null. */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("email", email).put("displayName", displayName).put("role", role)
        .put("reviewAccount", reviewAccount)
        .put("profile", profileJson())

    fun profileJson(): JSONObject = JSONObject(profile.toString()).apply {
        remove("weatherLatitude"); remove("weatherLongitude")
        put("weatherConfigured", weatherConfigured())
    }

    fun weatherConfigured(): Boolean = profile.str("weatherMode").let { it != null && it != "off" } &&
        (profile.str("weatherCity") != null || profile.num("weatherLatitude") != null)
}

/** Everything one account has sent or been given; dropped whole when the account is deleted. */
class UserData {
    val exercises = mutableListOf<JSONObject>()          // workout rows as the app reads them
    val sleep = mutableMapOf<String, JSONObject>()         // external record id → {start, end}
    val resting = TreeMap<Long, Double>()                  // measured at (ms) → bpm
    val heartRate = TreeMap<Long, Double>()
    val speed = TreeMap<Long, Double>()
    val sampleRecords = mutableMapOf<String, LongRange>()  // "kind:record" → time range of its samples
    val weights = mutableMapOf<String, JSONObject>()
    val intervals = mutableMapOf<String, JSONObject>()     // steps/distance/calories intervals
    val aggregates = mutableMapOf<String, JSONObject>()    // date → daily aggregate
    val sources = mutableMapOf<String, JSONObject>()       // source key → {provider, packageName}
    val food = mutableListOf<JSONObject>()
    val plans = mutableListOf<JSONObject>()
    val planned = mutableListOf<JSONObject>()              // planned workouts (plan day rows)
    val manualEvents = mutableListOf<JSONObject>()
    val summaries = mutableMapOf<String, JSONObject>()     // date → daily summary
    val exclusions = mutableSetOf<String>()                // "exerciseId:targetMeters"
    val goalAcks = mutableSetOf<String>()
    val progress = mutableMapOf<Long, JSONObject>()        // planned workout id → checklist progress
    val assignments = mutableListOf<JSONObject>()          // strength programme assignments
    val matchAnswers = mutableSetOf<String>()              // "workoutId:exerciseId"
    val stravaFiles = mutableListOf<String>()
    var batches = 0

    /** Workouts that count: not removed, and automatic ones only once the user accepted them. */
    fun visibleExercises() = exercises.filter { !it.optBoolean("_deleted") && it.str("_decision") in setOf(null, "accepted") }
    fun exercise(id: Long) = visibleExercises().firstOrNull { it.optLong("id") == id }
}

class BrowserState(val challenge: String, val language: String, val created: Instant, var userId: Long? = null)

class Store {
    val users = mutableMapOf<Long, User>()
    val tokens = mutableMapOf<String, Long>()
    val browserStates = mutableMapOf<String, BrowserState>()
    private val userData = mutableMapOf<Long, UserData>()
    val programs = mutableListOf<JSONObject>()
    val aiRequests = mutableListOf<JSONObject>()
    val technicalEvents = mutableListOf<JSONObject>()
    val crashReports = mutableListOf<JSONObject>()
    val liveShares = mutableMapOf<String, JSONObject>()    // clientId → share
    private var lastId = 1000L
    private val random = SecureRandom()

    init { seedPrograms(this) }

    fun nextId(): Long = ++lastId
    fun data(userId: Long): UserData = userData.getOrPut(userId) { UserData() }
    fun randomToken(bytes: Int = 32): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** Finds or registers the account for a Google e-mail; admins come from the configured list. */
    fun googleUser(email: String, name: String, config: StandInBackend.Config): User {
        val user = userByEmail(email) ?: User(nextId(), email, name.ifBlank { email.substringBefore('@') }, "user", false)
            .also { users[it.id] = it }
        user.role = if (email.lowercase() in config.adminEmails) "admin" else "user"
        return user
    }

    fun issueToken(user: User): String = randomToken().also { tokens[it] = user.id }

    fun completeBrowserState(state: String, email: String, name: String, config: StandInBackend.Config): Boolean {
        val pending = browserStates[state] ?: return false
        pending.userId = googleUser(email.trim(), name.trim(), config).id
        return true
    }

    fun deleteAccount(user: User) {
        users.remove(user.id)
        userData.remove(user.id)
        tokens.values.removeAll { it == user.id }
        liveShares.values.removeAll { it.optLong("_user") == user.id }
    }

    /**
     * Journal row of one request that the real backend would send to an AI model. The stand-in
     * answers itself, so tokens are counted from text length and the cost is zero.
     */
    fun aiRequest(userId: Long, purpose: String, trigger: String, input: String, output: String, started: Instant) {
        val inputTokens = input.length / 4 + 1
        val outputTokens = output.length / 4 + 1
        aiRequests += JSONObject()
            .put("id", nextId()).put("user_id", userId).put("purpose", purpose).put("model", "stand-in")
            .put("started_at", sqlTime(started)).put("status", "succeeded").put("phase", "completed").put("attempt", 1)
            .put("duration_ms", java.time.Duration.between(started, Instant.now()).toMillis())
            .put("request_trigger", trigger)
            .put("input_tokens", inputTokens).put("cached_input_tokens", 0).put("cache_write_tokens", 0)
            .put("output_tokens", outputTokens).put("reasoning_tokens", 0)
            .put("total_cost_usd", 0.0).put("cost_status", "calculated").put("source", "attempt").put("stale", false)
            .put("http_status", 200).put("error_code", JSONObject.NULL)
            .put("provider_response_id", "resp_" + randomToken(9)).put("provider_request_id", "req_" + randomToken(9))
            .put("request_key", "$purpose:$userId:${started.toEpochMilli()}").put("operation_key", purpose)
    }

    /** A refused or failed request, shown in the admin technical log with origin "server". */
    fun serverEvent(call: Call?, path: String, status: Int, requestId: String, message: String, error: Throwable?) {
        val userId = runCatching { call?.user?.id }.getOrNull()
        technicalEvents += JSONObject()
            .put("id", nextId()).put("occurred_at", sqlTime(Instant.now()).take(19))
            .put("http_status", status).put("user_id", userId ?: JSONObject.NULL).put("origin", "server")
            .put("severity", if (status >= 500) "error" else "warning").put("operation", "${call?.method ?: ""} $path".trim())
            .put("path", path).put("error_type", error?.javaClass?.simpleName ?: "HttpError")
            .put("error_code", message.take(120)).put("request_id", requestId)
            .put("version_code", call?.header("X-FitMe-Version-Code")?.toIntOrNull() ?: JSONObject.NULL)
            .put("stack", error?.stackTraceToString()?.take(4000) ?: "")
    }
}

// ---- JSON helpers (behave the same on org.json and Android's org.json) ----

/** A present, non-null, non-blank value as text; JSON null and "null" read as absent. */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) get(key).toString().takeIf { it.isNotBlank() && it != "null" } else null

fun JSONObject.num(key: String): Double? = if (has(key) && !isNull(key)) {
    when (val value = get(key)) {
        is Number -> value.toDouble()
        else -> value.toString().toDoubleOrNull()
    }?.takeIf { it.isFinite() }
} else null

fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.objects().orEmpty()
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { opt(it)?.toString() }
fun JSONObject.keyList(): List<String> = keys().asSequence().toList()
fun jsonArray(items: Iterable<Any?>): JSONArray = JSONArray().also { array -> items.forEach { array.put(it ?: JSONObject.NULL) } }

/** Puts the value, or JSON null for null/NaN. */
fun JSONObject.putOrNull(key: String, value: Any?): JSONObject =
    put(key, if (value == null || (value is Double && !value.isFinite())) JSONObject.NULL else value)

/** Puts only a present value: the app reads text with optString, which turns JSON null into "null". */
fun JSONObject.putSome(key: String, value: Any?): JSONObject = if (value == null) this else put(key, value)

/** A copy without the store's own keys (those starting with "_"). */
fun JSONObject.public(): JSONObject = JSONObject(toString()).also { copy -> copy.keyList().filter { it.startsWith("_") }.forEach(copy::remove) }

fun Double.round(digits: Int = 1): Double = Math.round(this * Math.pow(10.0, digits.toDouble())) / Math.pow(10.0, digits.toDouble())

// ---- time helpers: the app sends "yyyy-MM-dd HH:mm:ss.SSS" UTC, ISO instants and local offsets ----

private val SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

fun sqlTime(instant: Instant): String = SQL.format(instant)

fun parseInstant(text: String?): Instant? {
    if (text.isNullOrBlank() || text == "null") return null
    return runCatching { Instant.parse(text) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(text.replace(' ', 'T')).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC) }.getOrNull()
        ?: text.toLongOrNull()?.let { if (it > 100_000_000_000L) Instant.ofEpochMilli(it) else Instant.ofEpochSecond(it) }
}

fun parseDate(text: String?): LocalDate? = text?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

/** Local date of a workout row, using its own offset. */
fun JSONObject.localDate(): LocalDate? = parseInstant(str("started_at"))
    ?.atOffset(ZoneOffset.ofTotalSeconds(optInt("timezone_offset_minutes") * 60))?.toLocalDate()

fun JSONObject.startMs(): Long = parseInstant(str("started_at"))?.toEpochMilli() ?: 0L
fun JSONObject.endMs(): Long = parseInstant(str("ended_at"))?.toEpochMilli() ?: startMs()

fun dayRange(date: LocalDate, zone: ZoneId): LongRange =
    date.atStartOfDay(zone).toInstant().toEpochMilli() until date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
