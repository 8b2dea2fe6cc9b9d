/*
 * Holds the parsed update manifest, with notes kept as a raw JSON object.
 */
package ru.selmevo.healthconnectinspector.sync

import org.json.JSONObject

data class AppVersionInfo(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val required: Boolean,
    val notes: JSONObject
)
