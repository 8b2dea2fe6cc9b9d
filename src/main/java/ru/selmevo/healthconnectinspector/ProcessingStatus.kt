package ru.selmevo.healthconnectinspector

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shows what a long job is doing in the status line; animated, trailing dots show it is alive. */
internal fun MainActivity.showProcessingStatus(text: String, animated: Boolean) {
    processingStatusJob?.cancel()
    processingStatusJob = null
    val shown = UiLocalizer.ui(text)
    statusView.text = shown
    if (animated) processingStatusJob = scope.launch {
        var dots = 0
        while (true) {
            delay(500)
            dots = (dots + 1) % 4
            statusView.text = shown + ".".repeat(dots)
        }
    }
}

internal fun MainActivity.stopProcessingStatus(text: String) {
    processingStatusJob?.cancel()
    processingStatusJob = null
    statusView.text = UiLocalizer.ui(text)
}
