/*
 * Rebuilds a UTF-8 string by pulling a known byte count through a callback in fixed-size chunks.
 */
package ru.selmevo.healthconnectinspector.sync

import kotlin.text.Charsets

object QueuedPayloadReader {
    const val CHUNK_BYTES = 65536
    suspend fun read(byteCount: Int, chunk: suspend (offset: Int, limit: Int) -> ByteArray?): String {
        require(byteCount > 0) { "Empty sync queue payload" }
        val bytes = ByteArray(byteCount)
        var position = 0
        while (position < byteCount) {
            val limit = minOf(CHUNK_BYTES, byteCount - position)
            // Offsets passed are one-based, so 70000 bytes become the calls (1, 65536) then
            // (65537, 4464).
            val part = chunk(position + 1, limit) ?: error("Incomplete sync queue payload at byte $position")
            // A short or missing chunk throws rather than decoding partial data.
            check(part.size == limit) { "Incomplete sync queue payload at byte $position" }
            part.copyInto(bytes, destinationOffset = position)
            position += limit
        }
        return String(bytes, Charsets.UTF_8)
    }
}
