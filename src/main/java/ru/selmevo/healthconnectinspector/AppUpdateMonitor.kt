package ru.selmevo.healthconnectinspector

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.AppVersionApiClient
import ru.selmevo.healthconnectinspector.sync.AppVersionInfo

/** The newest version the server announces, and which announcements have been offered. */
internal object AppUpdateMonitor {
    private val policy = AppUpdatePromptPolicy()

    /**
     * Each collector fetches the version file once; a failed fetch is retried every few minutes.
     * There is no context here to ask for connectivity, so the loop always counts as online.
     */
    val latest: Flow<AppVersionInfo?> = flow {
        val loop = AppUpdateRetryLoop(
            nowMillis = System::currentTimeMillis,
            online = { true },
            awaitWake = { delay(it) },
            onFailure = { Log.w("AppUpdateMonitor", "Version check failed", it) },
        )
        emit(loop.run { withContext(Dispatchers.IO) { AppVersionApiClient().latest() } })
    }

    /** The process offers an optional version once; a required one every time. */
    fun claimPrompt(update: AppVersionInfo): Boolean = policy.claim(update.versionCode, update.required)
}
