/*
 * Initializes app-wide singletons in a fixed order on process start, then resumes workout autosave
 * and sharing; steps wrapped in runCatching may fail without stopping startup.
 */
package ru.selmevo.healthconnectinspector

import android.app.Application
import android.content.Context
import ru.selmevo.healthconnectinspector.sync.DailyCheckinScheduler
import ru.selmevo.healthconnectinspector.sync.WorkoutNotificationManager

class FitMeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        UiLocalizer.initialize(this)
        AppLanguage.initialize(this)
        ProductionExerciseCatalog.initialize(this)
        CrashReporter.install(this)
        AuthSession.initialize(this)
        RemoteDiagnostics.install(this)
        WorkoutLifecycleJournal.install(this)
        runCatching { WorkoutNotificationManager.migrate(this) }
        GuidedWorkoutAutosave.resume(this)
        GuidedWorkoutAutosave.monitor(this)
        LiveWorkoutSharing.resume(this)
        runCatching {
            // Runs after AuthSession.initialize, preferring the session user's language when
            // present and otherwise re-saving the current code.
            AppLanguage.save(this, AuthSession.user?.preferredLanguage ?: AppLanguage.currentCode(this))
        }
        runCatching { DailyCheckinScheduler.scheduleNext(this) }
    }
}
