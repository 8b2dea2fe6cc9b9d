package ru.selmevo.standin

import android.content.Context
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's Credential Manager service, which Robolectric lacks (its calls would
 * never answer): like a phone with no credential provider, every request ends in "no credential",
 * so the app falls back to its own browser sign-in. Applied with @Config(shadows = [...]).
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class NoCredentialProviderShadow {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        executor.execute {
            callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential provider"))
        }
    }
}
