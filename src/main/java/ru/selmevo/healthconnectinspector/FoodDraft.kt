/*
 * Holds one food-diary entry: owner, JSON payload, state, message, day and thumbnail.
 */
package ru.selmevo.healthconnectinspector

data class FoodDraft(
    val id: String,
    val user: Long,
    val payload: String,
    val state: String,
    val message: String,
    val day: String = "",
    val thumbnailBase64: String = "",
)
