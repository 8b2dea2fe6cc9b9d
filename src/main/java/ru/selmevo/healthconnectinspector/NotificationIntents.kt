package ru.selmevo.healthconnectinspector

/** What a tapped notification asks for: the evening check-in opens the manual event dialog. */
internal fun MainActivity.openFromNotification() {
    // Only over the signed-in app; the extra is taken so a later return doesn't open it again.
    if (!authenticatedAppStarted || !intent.getBooleanExtra("open_daily_checkin", false)) return
    intent.removeExtra("open_daily_checkin")
    openManualEvent()
}
