/*
 * Pairs the access token from a successful sign-in with the parsed user.
 */
package ru.selmevo.healthconnectinspector.sync

import ru.selmevo.healthconnectinspector.SignedInUser

data class GoogleAuthResult(
    val accessToken: String,
    val user: SignedInUser,
)
