/*
 * Keeps an append-only journal of single-line records. Before an append that would push the file
 * past limit bytes, the file is rotated to one ".1" sibling. recent reads the ".1" sibling and
 * then the current file, so lines come back oldest first.
 */
package ru.selmevo.healthconnectinspector

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

class WorkoutJournalFile(
    private val file: File,
    private val limit: Int = 256 * 1024
) {
    private val previous = File(file.path + ".1")

    fun append(line: String) {
        val bytes = (line + "\n").toByteArray()
        // A record must contain no newline and, with its newline, fit in the smaller of limit and
        // 4096 bytes; otherwise require throws IllegalArgumentException.
        require('\n' !in line && bytes.size <= minOf(limit, 4096))
        file.parentFile?.mkdirs()
        // Drop a trailing partial line left behind by an interrupted write
        RandomAccessFile(file, "rw").use { current ->
            val size = current.length()
            if (size <= 0) return@use
            current.seek(size - 1)
            if (current.read() == '\n'.code) return@use
            // Scans back to just past the last newline. For example, "a\nbc" has size 4 and is cut
            // to 2, which leaves "a\n".
            var cut = size
            while (cut > 0) {
                current.seek(cut - 1)
                if (current.read() == '\n'.code) break
                cut--
            }
            current.setLength(cut)
        }
        if (file.length() + bytes.size > limit) {
            // Any older ".1" file is deleted first, so at most two generations exist; check throws
            // if the delete or the rename fails.
            if (previous.exists()) check(previous.delete()); check(file.renameTo(previous))
        }
        FileOutputStream(file, true).use { stream ->
            stream.write(bytes)
            stream.fd.sync()
        }
    }

    /**
     * substringBeforeLast drops an unterminated last line, and count is clamped to 1..500.
     */
    fun recent(count: Int = 120): String = listOf(previous, file)
        .flatMap { if (!it.exists()) emptyList() else it.readText()
            .substringBeforeLast('\n', missingDelimiterValue = "")
            .lineSequence().filter { line -> line.isNotBlank() }.toList() }
        .takeLast(count.coerceIn(1, 500)).joinToString("\n")
}
