/*
 * Exchanges a Google ID token and its nonce for a sign-in result through the auth client.
 */
package ru.selmevo.healthconnectinspector

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient
import ru.selmevo.healthconnectinspector.sync.GoogleAuthResult

/**
 * A null nonce throws NullPointerException before any request is made.
 */
internal suspend fun fetchGoogleSignInResult(
    credential: GoogleIdTokenCredential,
    nonce: String?
): GoogleAuthResult = GoogleAuthApiClient().signIn(credential.idToken, nonce!!)
