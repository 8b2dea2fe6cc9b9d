/*
 * Immutable response for a manual activity save; nullable metrics may be absent.
 */
package ru.selmevo.healthconnectinspector.sync

data class ManualActivityResponse(
  val saved: Boolean,
  val aiStatus: String,
  val summary: String?,
  val durationMinutes: Int?,
  val rpe: Int?,
  val physicalLoad: Int?,
  val mentalLoad: Int?,
)
