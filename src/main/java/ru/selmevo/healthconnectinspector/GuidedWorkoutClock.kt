/*
 * Tracks progress through a list of stages, moving forward by milliseconds from tick or advance,
 * by distance from addDistance, or by explicit skips. The state shared by every method is
 * position, the index of the current stage, and elapsed, the milliseconds spent in it. When a
 * stage is left before its full length, its actual time is stored in partialMillis. The summary
 * methods use the full stage length for any passed stage without such an entry. After
 * stopAndDiscard no method moves the clock, and finished means position has passed the last stage.
 */
package ru.selmevo.healthconnectinspector

/** Staged clock for one guided plan. */
class GuidedWorkoutClock(
    val stages: List<GuidedStage>,
    position: Int = 0,
    elapsed: Long = 0L,
    var paused: Boolean = false
) {
    init {
        // Zero-length stages are rejected, so every timed stage takes some time and the per-stage
        // divisions in completionFraction never divide by zero.
        require(stages.all { it.seconds > 0 })
    }

    /**
     * A position equal to stages.size starts the clock finished, and elapsed is then clamped to 0
     * because no stage exists.
     */
    var position: Int = position.coerceIn(0, stages.size)
    var elapsed: Long = elapsed.coerceIn(0L, stages.getOrNull(this.position)?.seconds?.times(1000L) ?: 0L)
    var discarded: Boolean = false; private set
    /** Receives the stage index and the wall-clock span spent in it, including recovery stages. */
    var onActiveInterval: ((index: Int, startMillis: Long, endMillis: Long) -> Unit)? = null
    var wallTimeMillis: () -> Long = { System.currentTimeMillis() }
    /** When set, stages with a distance target complete by distance rather than by time. */
    var distanceTracking: Boolean = true
    /**
     * Holds distance stages that were run by time, so completionFraction measures them by time
     * instead of distance.
     */
    val timedDistanceStages: MutableSet<Int> = linkedSetOf()
    val distanceByStage = mutableMapOf<Int, Double>()
    val partialMillis = mutableMapOf<Int, Long>()

    val finished: Boolean get() = position >= stages.size
    val stage: GuidedStage? get() = stages.getOrNull(position)
    val waitsForDistance: Boolean get() = distanceTracking && stage?.distanceMeters != null
    fun addDistance(meters: Double) {
        val current = stage ?: return
        val target = current.distanceMeters ?: return
        if (!distanceTracking || paused || discarded || finished || !meters.isFinite() || meters <= 0.0) return
        // The total is capped at the target. For example, a 400 m target with 350 recorded and 100
        // added stores 400 and ends the stage.
        val total = ((distanceByStage[position] ?: 0.0) + meters).coerceAtMost(target)
        distanceByStage[position] = total
        if (total >= target) {
            // The real time is recorded so the summaries count it instead of the full stage
            // length.
            partialMillis[position] = elapsed
            position++
            elapsed = 0L
        }
    }

    /** Skips to the next exercise, passing over unlabeled stages that are not work. */
    fun nextExercise() {
        if (discarded || finished) return
        partialMillis[position] = elapsed
        position++
        elapsed = 0L
        while (position < stages.size) {
            val next = stages[position]
            // Stops at the first work stage or any labeled stage; each skipped stage gets 0 ms, so
            // it counts as not done.
            if (next.phase == GuidedPhase.WORK || next.label != null) break
            partialMillis[position] = 0L
            position++
        }
        paused = false
    }

    /** Cancels the whole session and resets its position. */
    fun stopAndDiscard() {
        discarded = true
        paused = true
        position = 0
        elapsed = 0L
    }

    /** Ends a session early without discarding the time already measured. */
    fun finishEarly() {
        if (discarded || finished) return
        partialMillis[position] = elapsed
        // Skipped stages get 0 ms so workMillis, timedMillis and completedExercises do not count
        // them at full length.
        for (index in (position + 1)..<stages.size) partialMillis[index] = 0L
        position = stages.size
        elapsed = 0L
        paused = true
    }

    /**
     * Rounds up to whole seconds. A 30 s stage with 29001 ms elapsed gives (30000 - 29001 + 999) /
     * 1000 = 1.
     */
    val remaining: Int get() = stage?.let { (((it.seconds * 1000L) - elapsed + 999L) / 1000L).toInt().coerceAtLeast(0) } ?: 0

    fun tick(delta: Long): Boolean {
        if (discarded || paused || finished || delta <= 0L) return false
        val eventEnd = wallTimeMillis()
        val distanceWork = waitsForDistance
        val manual = stage?.manual == true
        // For a timed stage the reported span is cut at the stage end: with 800 ms left and delta
        // 1000, only 800 is reported, and the rest is not carried into the next stage.
        val intervalDelta = if (distanceWork || manual) delta else minOf(delta, ((stages[position].seconds * 1000L) - elapsed).coerceAtLeast(0L))
        val activeStart = eventEnd - delta
        onActiveInterval?.invoke(position, activeStart, activeStart + intervalDelta)
        // Distance and manual stages only accumulate time here; they never end in tick.
        if (waitsForDistance || stage?.manual == true) {
            elapsed += delta
            return false
        }
        if (stage?.distanceMeters != null) timedDistanceStages += position
        elapsed = (elapsed + delta).coerceAtMost(stages[position].seconds * 1000L)
        // Returns true only when this tick completed the stage.
        if (elapsed < stages[position].seconds * 1000L) return false
        position++
        elapsed = 0L
        return true
    }

    /**
     * Spreads a long gap across consecutive stages, reporting each stage's share to onActiveInterval.
     */
    fun advance(delta: Long, endWallTimeMillis: Long = wallTimeMillis()): Boolean {
        if (discarded || paused || finished || delta <= 0L) return false
        var firstRemaining = delta
        // Stage shares are reported back to back. Take delta 5000, with 2000 ms left in stage 0
        // and stage 1 lasting 10 s: stage 0 gets end-5000 to end-3000, then stage 1 gets end-3000
        // to end.
        var start = endWallTimeMillis - delta
        val startPosition = position
        while (firstRemaining > 0L && !finished) {
            if (waitsForDistance || stage?.manual == true) {
                onActiveInterval?.invoke(position, start, start + firstRemaining)
                elapsed += firstRemaining
                // All remaining time goes to a stage without a time limit, which ends the loop.
                break
            }
            if (stage?.distanceMeters != null) timedDistanceStages += position
            val consumed = minOf(firstRemaining, ((stages[position].seconds * 1000L) - elapsed).coerceAtLeast(0L))
            onActiveInterval?.invoke(position, start, start + consumed)
            start += consumed
            elapsed += consumed
            firstRemaining -= consumed
            if (elapsed >= stages[position].seconds * 1000L) {
                position++
                elapsed = 0L
            }
        }
        // True when at least one stage boundary was crossed.
        return position != startPosition
    }

    /**
     * Passed work stages add their partial or full time, and the current work stage adds elapsed.
     * A non-null index keeps only stages with that stepIndex.
     */
    fun workMillis(index: Int? = null): Long =
        stages.take(position).withIndex()
            .filter { it.value.phase == GuidedPhase.WORK && (index == null || it.value.stepIndex == index) }
            .sumOf { partialMillis[it.index] ?: it.value.seconds * 1000L } +
            if (stage?.phase == GuidedPhase.WORK && (index == null || stage?.stepIndex == index)) elapsed else 0L
    fun stageMillis(index: Int): Long =
        when {
            index < 0 || index >= stages.size -> 0L
            index < position -> partialMillis[index] ?: stages[index].seconds * 1000L
            index == position -> elapsed
            else -> 0L
        }
    /**
     * Passed work stages skipped with 0 ms are not counted.
     */
    fun completedExercises(): Int = stages.take(position).withIndex().count {
        it.value.phase == GuidedPhase.WORK && (partialMillis[it.index] ?: it.value.seconds * 1000L) > 0L
    }

    /** Sums the progress of each work stage, clamped to 0..1 per stage. */
    fun completionFraction(): Double = stages.withIndex()
        .filter { it.value.phase == GuidedPhase.WORK }
        .sumOf { indexed ->
            val distance = indexed.value.distanceMeters
            // A distance stage is measured by distance unless it ran by time.
            if (distance != null && indexed.index !in timedDistanceStages) {
                ((distanceByStage[indexed.index] ?: 0.0) / distance).coerceIn(0.0, 1.0)
            } else {
                val milliseconds = when {
                    indexed.index < position -> partialMillis[indexed.index] ?: indexed.value.seconds * 1000L
                    indexed.index == position -> elapsed
                    else -> 0L
                }
                (milliseconds.toDouble() / (indexed.value.seconds * 1000L)).coerceIn(0.0, 1.0)
            }
        }
    /**
     * Adds every passed stage of any phase plus the current elapsed.
     */
    fun timedMillis(): Long = stages.take(position).withIndex().sumOf { partialMillis[it.index] ?: it.value.seconds * 1000L } + elapsed
}
