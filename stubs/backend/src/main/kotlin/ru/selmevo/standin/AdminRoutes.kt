// Stand-in for the app's backend: admin overview, AI request journal and technical log (admins
// only), the app's technical events and crash reports, backend diagnostics and the published app
// version.
package ru.selmevo.standin

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject

private const val PAGE = 50

/** A page of rows newest first, continuing below the `before` id; `nextBefore` is null on the last page. */
private fun page(rows: List<JSONObject>, call: Call, key: String): JSONObject {
    val limit = (call.q("limit")?.toIntOrNull() ?: PAGE).coerceIn(1, 200)
    val before = call.q("before")?.toLongOrNull()
    val sorted = rows.sortedByDescending { it.optLong("id") }.filter { before == null || it.optLong("id") < before }
    val shown = sorted.take(limit)
    return JSONObject().put(key, jsonArray(shown.map { it.public() }))
        .put("nextBefore", if (sorted.size > limit) shown.last().optLong("id") else JSONObject.NULL)
}

internal fun Routes.adminRoutes() {
    get("/api/v1/admin/statistics") { call ->
        call.admin()
        val store = call.store
        val today = LocalDate.now(ZoneOffset.UTC)
        val users = store.users.values
        fun registeredSince(days: Long) = users.count { !it.registeredAt.atOffset(ZoneOffset.UTC).toLocalDate().isBefore(today.minusDays(days)) }
        val month = store.aiRequests.filter { it.optString("started_at").take(7) == today.toString().take(7) }
        fun usage(rows: List<JSONObject>, into: JSONObject) = into.put("inputTokens", rows.sumOf { it.optLong("input_tokens") })
            .put("outputTokens", rows.sumOf { it.optLong("output_tokens") }).put("totalTokens", rows.sumOf { it.optLong("input_tokens") + it.optLong("output_tokens") })
            .put("costUsd", rows.sumOf { it.optDouble("total_cost_usd", 0.0) }).put("unknownCostRequests", rows.count { it.isNull("total_cost_usd") })
        JSONObject()
            .put("registrations", JSONObject().put("total", users.size).put("today", registeredSince(0)).put("last7Days", registeredSince(6)).put("last30Days", registeredSince(29)))
            .put("month", usage(month, JSONObject().put("requests", month.size)))
            .put("users", jsonArray(users.sortedBy { it.registeredAt }.map { user ->
                val rows = month.filter { it.optLong("user_id") == user.id }
                val data = store.data(user.id)
                usage(rows, JSONObject().put("id", user.id).put("email", user.email).put("displayName", user.displayName)
                    .put("registeredAt", user.registeredAt.toString()).put("aiRequests", rows.size)
                    .putSome("lastAiRequestAt", store.aiRequests.filter { it.optLong("user_id") == user.id }.maxOfOrNull { it.optString("started_at") })
                    .put("workoutCount", data.visibleExercises().size).put("healthConnected", data.batches > 0)
                    .put("stravaConnected", data.exercises.any { it.str("source") == "strava" })
                    .putSome("lastAppOpenAt", user.lastAppOpenAt?.toString()))
            }))
    }

    get("/api/v1/admin/ai-requests") { call ->
        call.admin()
        // The journal's filters send plain dates (UTC days, "to" inclusive).
        val from = call.q("from")?.let { parseInstant(it) ?: runCatching { LocalDate.parse(it).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull() }
        val to = call.q("to")?.let { parseInstant(it) ?: runCatching { LocalDate.parse(it).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().minusMillis(1) }.getOrNull() }
        val rows = call.store.aiRequests.filter { row ->
            val started = parseInstant(row.str("started_at"))
            (call.q("user_id") == null || row.optString("user_id") == call.q("user_id")) &&
                listOf("model", "purpose", "status", "cost_status").all { key -> call.q(key) == null || row.optString(key) == call.q(key) } &&
                (from == null || started == null || !started.isBefore(from)) && (to == null || started == null || !started.isAfter(to))
        }
        page(rows, call, "requests")
    }

    get("/api/v1/admin/technical-events") { call ->
        call.admin()
        val rows = call.store.technicalEvents.filter { row ->
            listOf("user_id", "request_id", "severity", "origin").all { key -> call.q(key) == null || row.optString(key) == call.q(key) }
        }
        page(rows, call, "events")
    }

    post("/api/v1/technical-events") { call ->
        val user = call.user
        val store = call.store
        val accepted = call.json().objects("events").mapNotNull { event ->
            val eventId = event.str("eventId") ?: return@mapNotNull null
            if (store.technicalEvents.none { it.optString("_eventId") == eventId }) {
                store.technicalEvents += JSONObject().put("id", store.nextId()).put("_eventId", eventId)
                    .put("occurred_at", sqlTime(Instant.ofEpochSecond(event.optLong("occurredAt", Instant.now().epochSecond))))
                    .putOrNull("http_status", event.num("httpStatus")?.toInt()).put("user_id", user.id).put("origin", "android")
                    .put("severity", event.optString("severity", "error")).put("operation", event.optString("operation"))
                    .put("path", event.optString("path")).put("error_type", event.optString("errorType"))
                    .putOrNull("error_code", event.str("errorCode")).put("request_id", event.optString("requestId"))
                    .putOrNull("version_code", event.num("versionCode")?.toInt())
                    .put("stack", event.objects("frames").joinToString("\n") { "at ${it.optString("class")}.${it.optString("method")}(${it.optString("file")}:${it.optInt("line")})" })
            }
            eventId
        }
        JSONObject().put("ok", true).put("accepted", jsonArray(accepted))
    }

    post("/api/v1/crash-reports") { call ->
        val report = call.json()
        if (report.str("exceptionClass") == null) throw HttpError(400, "Нет класса исключения")
        call.store.crashReports += report
        // A signed-in app's crash is tied to the account; the report itself carries no token.
        val userId = runCatching { call.user.id }.getOrNull()
        call.store.technicalEvents += JSONObject().put("id", call.store.nextId())
            .put("occurred_at", sqlTime(parseInstant(report.str("occurredAt")) ?: Instant.now())).put("http_status", JSONObject.NULL)
            .put("user_id", userId ?: JSONObject.NULL).put("origin", "android").put("severity", "fatal")
            .put("operation", "crash:${report.optString("thread")}").put("path", "").put("error_type", report.optString("exceptionClass"))
            .put("error_code", JSONObject.NULL).put("request_id", "").putOrNull("version_code", report.num("versionCode")?.toInt())
            .put("stack", report.optString("stackTrace"))
        JSONObject().put("ok", true)
    }

    get("/api/v1/diagnostics") { call ->
        call.user
        // The database is the in-memory store: a count of all it holds, timed, passes within a second.
        val started = System.nanoTime()
        val records = call.store.users.size + call.store.aiRequests.size + call.store.users.keys.sumOf { call.store.data(it).exercises.size }
        val latency = ((System.nanoTime() - started) / 1_000_000).toInt()
        // The AI answers come from this process, so the gateway is this server: its host resolved and
        // the address it listens on connected to (no HTTP round trip: its one thread is answering this).
        val gateway = JSONObject()
        runCatching {
            val address = URI(call.backend.baseUrl)
            val ip = InetAddress.getByName(address.host).also { gateway.put("dnsOk", true).put("resolvedIp", it.hostAddress) }
            val connecting = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(ip, address.port), 1000) }
            gateway.put("reachable", true).put("latencyMs", ((System.nanoTime() - connecting) / 1_000_000).toInt())
        }.onFailure { gateway.put("error", it.toString()) }
        JSONObject().put("backend", JSONObject().put("ok", true).put("version", "stand-in"))
            .put("database", JSONObject().put("ok", latency < 1000).put("latencyMs", latency).put("records", records))
            .put("aiGateway", gateway)
    }

    get("/downloads/version.json") { call ->
        val config = call.backend.config
        JSONObject().put("versionCode", config.latestVersionCode).put("versionName", config.latestVersionName)
            .put("downloadUrl", "${call.backend.baseUrl}/downloads/selftrainee-${config.latestVersionName}.apk")
            .put("required", config.latestVersionRequired)
            .put("notes", JSONObject().put("ru", "Версия ${config.latestVersionName}").put("en", "Version ${config.latestVersionName}"))
    }
}
