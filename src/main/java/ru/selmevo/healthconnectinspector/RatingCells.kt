package ru.selmevo.healthconnectinspector

/** Maps a fraction along a bar to a rating cell between minimum and 10. */
object RatingCells {
    fun valueAt(
        fraction: Float,
        reversed: Boolean,
        minimum: Int = 0,
    ): Int {
        require(minimum in 0..10)
        val cells = 11 - minimum
        // Fraction 1.0 gives cells, one past the last index, so it is clamped to cells - 1.
        val selected = (fraction * cells)
            .toInt()
            .coerceIn(0, cells - 1)
        // Reversed maps cell 0 to 10, and the last cell to minimum.
        return if (reversed) 10 - selected else minimum + selected
    }
}
