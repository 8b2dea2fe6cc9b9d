/*
 * Watches health data change events and refreshes the home metrics after a short wait, but only
 * for the signed-in user once the authenticated app has started.
 */
package ru.selmevo.healthconnectinspector

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.HealthDataUpdates

internal fun MainActivity.observeHealthDataUpdates() {
    lifecycleScope.launch {
        HealthDataUpdates.changes.collectLatest { update ->
            update ?: return@collectLatest
            val expectedUserId = AuthSession.user?.id ?: return@collectLatest
            if (update.user != expectedUserId) return@collectLatest
            // collectLatest cancels this wait when a newer update arrives, so a burst of changes
            // leads to one refresh, and the user is checked again afterwards.
            delay(500)
            if (AuthSession.user?.id != expectedUserId || !authenticatedAppStarted) {
                return@collectLatest
            }
            refreshHomeMetricsFromServer(update.user)
        }
    }
}
