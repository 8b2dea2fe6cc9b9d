/*
 * Caches statistics options in private SharedPreferences for a single account id, with the sport
 * list stored as a JSON array string.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import ru.selmevo.healthconnectinspector.sync.StatisticsOptions

internal object StatisticsOptionsCache {
    fun read(context: Context, account: Long): StatisticsOptions? = runCatching {
        val preferences = context.getSharedPreferences("statistics_options", Context.MODE_PRIVATE)
        // A different account, or nothing stored (-1), returns null, and runCatching also turns
        // malformed stored JSON into null.
        if (preferences.getLong("account", -1L) != account) return null
        val json = org.json.JSONArray(preferences.getString("sports", "[]"))
        StatisticsOptions(
            available = preferences.getBoolean("available", false),
            sports = List(json.length()) { json.getString(it) }
        )
    }.getOrNull()

    fun write(context: Context, account: Long, options: StatisticsOptions) {
        // clear() drops any earlier account's entries so that only these three keys remain, and
        // apply() writes them in the background.
        context.getSharedPreferences("statistics_options", Context.MODE_PRIVATE).edit()
            .clear()
            .putLong("account", account)
            .putBoolean("available", options.available)
            .putString("sports", org.json.JSONArray(options.sports).toString())
            .apply()
    }
}
