package ru.selmevo.healthconnectinspector

/** Decides when the next voice coaching milestone is due during a workout. */
object WorkoutCoaching {
    /** Returns the last milestone reached by progress that has not been spoken yet, or null when none is due. */
    fun dueIndex(
        count: Int,
        progress: Double,
        elapsedMs: Long,
        lastSpokenMs: Long,
        spokenThrough: Int,
        remainingSeconds: Int,
    ): Int? {
        // Nothing is due in the first 30 s, within 60 s of the last speech, in the last 20 s, or
        // past 95% progress.
        if (count == 0 || elapsedMs < 30_000L
            || elapsedMs - lastSpokenMs < 60_000L
            || remainingSeconds <= 20 || progress >= 0.95
        ) return null
        // Milestones split progress into count + 1 equal parts. With count 3 they fall at 0.25,
        // 0.5 and 0.75, so progress 0.6 gives index 1, returned only if it is above spokenThrough.
        return (0 until count).lastOrNull { progress >= (it + 1).toDouble() / (count + 1) }
            ?.takeIf { it > spokenThrough }
    }
}
