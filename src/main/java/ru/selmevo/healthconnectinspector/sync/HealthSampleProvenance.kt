/*
 * Collects provenance for health samples into two JSON arrays: origins, holding distinct device
 * and recording-method descriptions, and records, holding one entry per distinct sample. Each
 * record points at its origin through an index into origins. Callers pass each sample to record()
 * and keep the returned index; both arrays grow only by appending, so earlier indexes stay valid.
 */
package ru.selmevo.healthconnectinspector.sync

import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * sourceKey maps a data-origin package name to the value stored as "sourceKey"; it is called only
 * when a new record is appended.
 */
internal class HealthSampleProvenance(private val sourceKey: (String) -> String) {
    val origins = JSONArray()
    val records = JSONArray()
    /**
     * Maps an origin's serialized JSON text to its position in origins.
     */
    private val originKeys = mutableMapOf<String, Int>()
    private val recordKeys = mutableMapOf<String, Int>()

    fun record(kind: String, metadata: Metadata, start: Instant, end: Instant): Int {
        val device = metadata.device
        val origin = JSONObject()
            .put("recordingMethod", metadata.recordingMethod)
            .put("deviceType", device?.type ?: Device.TYPE_UNKNOWN)
        device?.manufacturer?.let { origin.put("manufacturer", it) }
        device?.model?.let { origin.put("model", it) }
        val originKey = origin.toString()
        // Identical origin fields give the same text and reuse one index, so samples from the same
        // device share one origins entry.
        val originIndex = originKeys.getOrPut(originKey) {
            val index = origins.length()
            origins.put(origin)
            index
        }
        val packageName = metadata.dataOrigin.packageName
        // A record is identified by kind, package and id: calls returning 0, then 0 for the same
        // triple, then 1 for a new id. A repeat keeps the first entry's times even if start or end
        // differ.
        val recordKey = "$kind|$packageName|${metadata.id}"
        return recordKeys.getOrPut(recordKey) {
            val index = records.length()
            records.put(
                JSONObject()
                    .put("kind", kind)
                    .put("sourceKey", sourceKey(packageName))
                    .put("externalRecordId", metadata.id)
                    .apply {
                        // The key is left out when the record has no client id.
                        metadata.clientRecordId?.let { put("clientRecordId", it) }
                        put("clientRecordVersion", metadata.clientRecordVersion)
                        put("lastModifiedAt", metadata.lastModifiedTime.toString())
                        put("startedAt", start.toString())
                        put("endedAt", end.toString())
                        put("originIndex", originIndex)
                    },
            )
            index
        }
    }
}
