/*
 * Immutable profile of a signed-in account. Only id, email, displayName and role are required; the
 * rest default, for example weatherMode "off", nutritionGoal "maintain" and dietType "omnivore".
 */
package ru.selmevo.healthconnectinspector

data class SignedInUser(
    val id: Long,
    val email: String,
    val displayName: String,
    val role: String,
    val birthDate: String? = null,
    val sex: String? = null,
    val weightKg: Double? = null,
    val heightCm: Double? = null,
    val healthNotes: String = "",
    val preferredLanguage: String? = null,
    val weatherMode: String = "off",
    val weatherCity: String = "",
    val weatherConfigured: Boolean = false,
    val nutritionGoal: String = "maintain",
    val dietType: String = "omnivore",
    val reviewAccount: Boolean = false,
)
