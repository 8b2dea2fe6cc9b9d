/*
 * Stores diagnostic event payloads as one JSON file per id in a directory and keeps the store
 * within count, size and age limits. append writes a payload and then prunes, pending returns the
 * oldest unexpired events, and acknowledge deletes the events whose ids are given. The lock lives
 * in the companion object, so every instance synchronizes on the same lock.
 */
package ru.selmevo.healthconnectinspector

import java.io.File

class DiagnosticEventQueue(private val directory: File) {
    companion object {
        private val lock = Any()
        const val MAX_EVENTS = 200
        const val MAX_BYTES = 512 * 1024
        const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    }

    private fun files() = directory.listFiles()
        ?.filter { it.extension == "json" }
        ?.sortedBy { it.lastModified() }
        .orEmpty()

    fun append(id: String, payload: String, now: Long = System.currentTimeMillis()) = synchronized(lock) {
        require(id.matches(Regex("[a-f0-9]{32}")))
        require(payload.toByteArray(Charsets.UTF_8).size <= 16_384)
        directory.mkdirs()
        val target = File(directory, "$id.json")
        val temporary = File(directory, "$id.tmp")
        try {
            temporary.writeText(payload, Charsets.UTF_8)
            // Writing to a temporary file and then renaming it keeps readers from seeing a partial
            // .json file; the finally block removes the temporary file if the rename fails.
            check(temporary.renameTo(target))
            target.setLastModified(now)
        } finally {
            temporary.delete()
        }
        var count = 0
        var bytes = 0L
        // Walking the files newest first keeps the newest events. Once the running count passes
        // 200 or the byte total passes 512 KiB, that file and every older one are deleted.
        for (file in files().asReversed()) {
            bytes += file.length()
            count += 1
            if (count > MAX_EVENTS || bytes > MAX_BYTES || now - file.lastModified() > MAX_AGE_MS) {
                file.delete()
            }
        }
    }

    fun pending(limit: Int = 25, now: Long = System.currentTimeMillis()) = synchronized(lock) {
        files().mapNotNull {
            if (now - it.lastModified() > MAX_AGE_MS) {
                it.delete()
                null
            } else {
                it
            }
        }.also {
            directory.listFiles()
                ?.filter { it.extension == "tmp" && now - it.lastModified() > 24 * 60 * 60 * 1000 }
                ?.forEach { it.delete() }
        }
            .take(limit.coerceIn(1, 50))
    }

    fun acknowledge(ids: Set<String>) = synchronized(lock) {
        files().filter { it.nameWithoutExtension in ids }.forEach { it.delete() }
    }
}
