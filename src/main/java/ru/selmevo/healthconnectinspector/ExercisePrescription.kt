/*
 * Describes one structured exercise step and converts it to and from JSON. parse checks each row
 * against the exercise catalog, so duration-metric exercises carry only a duration and all others
 * only a rep range. json writes the same keys that parse reads. seconds gives per-set time,
 * estimating it from reps when no duration is set.
 */
package ru.selmevo.healthconnectinspector

import org.json.JSONArray
import org.json.JSONObject

data class ExercisePrescription(
    val exerciseId: String,
    val sets: Int,
    val repsMin: Int?,
    val repsMax: Int?,
    val durationSeconds: Int?,
    val restSeconds: Int,
    val instruction: String,
    val phase: String = "work",
) {
    /**
     * Any other phase string throws IllegalArgumentException, including one read by parse.
     */
    init { require(phase in setOf("warmup","work","cooldown")) }
    // Seconds per set and whether the value was estimated from the rep range
    fun seconds(): Pair<Int,Boolean> {
        if (durationSeconds != null) return durationSeconds to false
        val exercise = ProductionExerciseCatalog.find(exerciseId)
        // Assumes both rep bounds exist whenever duration is null, as parse enforces. Example:
        // reps 8..12, unilateral, 3 s per rep gives 10 × 2 × 3 = 60.
        val avgReps = (repsMin!! + repsMax!!) / 2.0
        val sides = if (exercise?.unilateral == true) 2 else 1
        // Falls back to 3 seconds per rep when the exercise is not in the catalog or gives no
        // rate.
        val secondsPerRep = exercise?.secondsPerRep()?.toDouble() ?: 3.0
        val estimate = Math.rint(avgReps * sides * secondsPerRep).toInt().coerceAtLeast(1)
        return estimate to true
    }
    /**
     * Null fields are written as JSONObject.NULL so the keys stay present and optionalInt reads
     * them back as null.
     */
    fun json(): JSONObject = JSONObject()
        .put("phase", phase)
        .put("id", exerciseId)
        .put("sets", sets)
        .put("repsMin", repsMin ?: JSONObject.NULL)
        .put("repsMax", repsMax ?: JSONObject.NULL)
        .put("durationSeconds", durationSeconds ?: JSONObject.NULL)
        .put("restSeconds", restSeconds)
        .put("instruction", instruction)

    companion object {
        fun parse(array: JSONArray?): List<ExercisePrescription> {
            if (array == null || array.length() == 0) return emptyList()
            require(array.length() <= 200) { "Too many structured exercises" }
            return (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                ExercisePrescription(
                    exerciseId = obj.getString("id"),
                    sets = obj.getInt("sets"),
                    repsMin = obj.optionalInt("repsMin"),
                    repsMax = obj.optionalInt("repsMax"),
                    durationSeconds = obj.optionalInt("durationSeconds"),
                    restSeconds = obj.getInt("restSeconds"),
                    instruction = obj.getString("instruction"),
                    phase = obj.optString("phase", "work"),
                ).also { row ->
                    require(row.sets in 1..10 && row.restSeconds in 0..600 && row.instruction.isNotBlank())
                    val exercise = ProductionExerciseCatalog.find(row.exerciseId)
                        ?: error("Unknown exercise: ${row.exerciseId}")
                    // Any metric other than "duration" is treated as rep-based.
                    if (exercise.metric == "duration") {
                        require(row.durationSeconds in 5..1800 && row.repsMin == null && row.repsMax == null)
                    } else {
                        // repsMax must be at least repsMin, both within 1..100.
                        require(row.durationSeconds == null && row.repsMin in 1..100 && row.repsMax in row.repsMin!!..100)
                    }
                }
            }
        }

        // isNull is true for a missing key as well as an explicit null.
        private fun JSONObject.optionalInt(key: String): Int? =
            if (isNull(key)) null else getInt(key)
    }
}
