package ru.selmevo.healthconnectinspector

import android.view.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.ChatApiClient

/**
 * "Add current state or event": the user's words go to the coach, which reads duration and loads
 * from them; the home then loads again to show what changed.
 */
internal fun MainActivity.openManualEvent() {
    val user = AuthSession.user?.id ?: return
    lateinit var handle: ManualEventDialog.Handle
    handle = ManualEventDialog.open(this, onAdd = {
        val text = handle.input.text.toString().trim()
        val save = handle.root.findViewById<View>(R.id.saveDailyActivityButton)
        // An empty event is never sent; a second tap waits for the first.
        if (text.isNotEmpty() && save.isEnabled) {
            setViewProgress(save, true)
            scope.launch {
                try {
                    val reply = ChatApiClient().sendManualActivity(text)
                    check(reply.saved) { "Manual activity not saved" }
                    if (AuthSession.user?.id != user) return@launch
                    handle.dialog.dismiss()
                    loadCurrentState()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    handle.input.error = UserErrors.message(error, "home.manual_event")
                } finally {
                    setViewProgress(save, false)
                }
            }
        }
    })
}
