package ru.selmevo.healthconnectinspector

/** Crash stack text for reports: class names and frames only, never messages, which can hold personal data. */
object SafeCrashStack {
    fun render(error: Throwable): String =
        // Causes can loop, so the chain is cut after eight.
        generateSequence(error) { it.cause }.take(8).joinToString("\nCaused by: ") { cause ->
            cause.javaClass.name + cause.stackTrace.take(64).joinToString("") { "\n\tat $it" }
        }.take(32_000)
}
