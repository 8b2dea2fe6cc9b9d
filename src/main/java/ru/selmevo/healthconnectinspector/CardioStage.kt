/*
 * Holds one stage of a cardio workout, defined either by a duration or by a distance with a pace
 * range in seconds per kilometre. `parse` builds and validates stages from a JSON array, and
 * `guided` turns a stage into a `GuidedStage` with a time and a display text.
 */
package ru.selmevo.healthconnectinspector

import org.json.JSONArray
import kotlin.math.roundToInt

data class CardioStage(
    val phase: String,
    val label: String,
    val instruction: String,
    val durationSeconds: Int?,
    val distanceMeters: Double?,
    val paceMin: Int?,
    val paceMax: Int?,
    val coachingCues: List<String> = emptyList()
) {
    /**
     * Distance stages get an estimated time: kilometres times the mean pace, e.g. 5000 m at
     * 300–360 gives 5 × 330 = 1650 s, at least 1. The `!!` relies on `parse` requiring both paces
     * for distance stages.
     */
    fun seconds(): Int = durationSeconds ?: ((distanceMeters!! / 1000.0) * ((paceMin!! + paceMax!!) / 2.0)).roundToInt().coerceAtLeast(1)
    /**
     * Paces are shown as m:ss with two-digit seconds, so 305 becomes "5:05".
     */
    fun description(): String = instruction + if (paceMin != null && paceMax != null) " · ${paceMin / 60}:${(paceMin % 60).toString().padStart(2, '0')}–${paceMax / 60}:${(paceMax % 60).toString().padStart(2, '0')}/км" else ""
    /**
     * Only "rest" maps to REST; warmup, work and cooldown all become WORK.
     */
    fun guided(index: Int) = GuidedStage(if (phase == "rest") GuidedPhase.REST else GuidedPhase.WORK, index, seconds(), 0, distanceMeters != null, label, description(), distanceMeters)
    companion object {
        // A null array yields an empty list. A missing phase, label or instruction throws
        // `JSONException`, and a failed `require` throws `IllegalArgumentException`, so one bad
        // row fails the whole list.
        fun parse(rows: JSONArray?): List<CardioStage> = List(rows?.length() ?: 0) { index -> rows!!.getJSONObject(index).let { row ->
            CardioStage(row.getString("phase"), row.getString("label"), row.getString("instruction"),
                if (row.isNull("durationSeconds")) null else row.getInt("durationSeconds"),
                if (row.isNull("distanceMeters")) null else row.getDouble("distanceMeters"),
                if (row.isNull("paceMin")) null else row.getInt("paceMin"),
                if (row.isNull("paceMax")) null else row.getInt("paceMax"),
                row.optJSONArray("coachingCues")?.let { cues -> List(cues.length()) { i -> cues.getString(i) } }.orEmpty()).also {
                require(it.phase in listOf("warmup", "work", "rest", "cooldown") && it.label.isNotBlank())
                // Exactly one of duration or distance must be set.
                require((it.durationSeconds != null) != (it.distanceMeters != null))
                require(it.durationSeconds == null || it.durationSeconds in 1..86_400)
                require(it.distanceMeters == null || (it.distanceMeters.isFinite() && it.distanceMeters in 1.0..200_000.0 && it.paceMin != null && it.paceMax != null))
                // Paces come as a pair, with 60 ≤ paceMin ≤ paceMax ≤ 3600.
                require((it.paceMin == null && it.paceMax == null) || (it.paceMin != null && it.paceMax != null && it.paceMin in 60..3_600 && it.paceMax in it.paceMin..3_600))
            }
        } }
    }
}
