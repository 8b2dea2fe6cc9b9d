/*
 * Remembers reported throwables, matching an error when it or any of its first eight causes was
 * marked.
 */
package ru.selmevo.healthconnectinspector

import java.util.WeakHashMap

class DiagnosticFailureTracker {
    private val reported = WeakHashMap<Throwable, Boolean>()

    fun contains(error: Throwable) = chain(error).any { it in reported }

    fun mark(error: Throwable) = chain(error).forEach { reported[it] = true }

    private fun chain(error: Throwable) = generateSequence(error) { it.cause }.take(8)
}
